package za.co.lannelor.ui.widget;

public abstract class CursorRecyclerAdapter {
}
