/*
 * Assigns ReaderHTMLActivity's toolbar and web view fields from the source view on top of the base
 * class binding, and clears them again on unbind.
 */
package za.co.lannelor.ui.reader;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.internal.Utils;

import za.co.lannelor.R;
import za.co.lannelor.epub.ui.widget.EpubWebView;

public class ReaderHTMLActivity_ViewBinding extends ReaderActivity_ViewBinding {
	public ReaderHTMLActivity target;

	public ReaderHTMLActivity_ViewBinding(ReaderHTMLActivity target, View source) {
		super(target, source);

		this.target = target;

		// The app bar is optional and may stay null, while reader_ctrl is required and the lookup
		// fails if it is absent or of another type.
		target.mAppBar = Utils.findOptionalViewAsType(source, R.id.app_bar, "field 'mAppBar'", Toolbar.class);
		target.epubWebView = Utils.findRequiredViewAsType(source, R.id.reader_ctrl, "field 'epubWebView'", EpubWebView.class);
	}

	@Override
	public void unbind() {
		ReaderHTMLActivity target = this.target;

		// Unbinding works only once; a second call throws.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");

		this.target = null;
		target.mAppBar = null;
		target.epubWebView = null;

		super.unbind();
	}
}
