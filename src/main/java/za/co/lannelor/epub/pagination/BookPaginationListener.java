package za.co.lannelor.epub.pagination;

public interface BookPaginationListener {

	/**
	 * Invoked during book pagination (e.g. after each chapter is paginated).
	 *
	 * @param currentChapterIndex The index of the chapter which was paginated.
	 * @param totalNumChapters The total number of chapters in the book.
	 *
	 * @see #onBookPaginated()
	 */
	void onPaginationProgress(int currentChapterIndex, int totalNumChapters);

	/**
	 * Invoked after all chapters in the book have been paginated.
	 *
	 * @see #onPaginationProgress(int, int)
	 */
	void onBookPaginated();
}
