/*
 * Receives Readium pagination details once a chapter has been laid out.
 */
package za.co.lannelor.epub.pagination;

import org.readium.sdk.android.launcher.model.PaginationInfo;

public interface PaginationListener {

	void onChapterPaginated(PaginationInfo pageInfo);
}
