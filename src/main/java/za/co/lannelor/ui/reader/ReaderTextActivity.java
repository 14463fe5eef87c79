/*
 * Shows a product as plain text downloaded from its download URL into a scrolling TextView. The
 * product comes from the intent or, after recreation, from saved state, and is written back on
 * save. Loading records an open event and starts the Ion request, whose callback either sets the
 * text or shows an error alert; finish records the matching close event.
 */
package za.co.lannelor.ui.reader;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.koushikdutta.ion.Ion;

import za.co.lannelor.R;
import za.co.lannelor.domain.Product;
import za.co.lannelor.util.TrackingUtil;
import za.co.lannelor.util.input.AlertHelper;

public class ReaderTextActivity extends AppCompatActivity {

    @BindView(R.id.reader_ctrl)
    protected TextView mainContent;

    public Product product;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader_text);

        ButterKnife.bind(this);

        if (savedInstanceState == null) {
            product = (Product) getIntent().getSerializableExtra("product");
        } else {
            product = (Product) savedInstanceState.getSerializable("product");
        }

        loadContent();

        // ScrollingMovementMethod lets the TextView itself scroll long text without a surrounding
        // ScrollView.
        mainContent.setMovementMethod(new ScrollingMovementMethod());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("product", product);
    }

    /**
     * Each call starts a new download and records another open event; product must be non-null,
     * since its entity id and URL are read at once.
     */
    public final void loadContent() {
        TrackingUtil.trackOpen(String.valueOf(product.getEntityId()));
        Ion.with(this)
                .load(product.getProductDownloadURL())
                .asString()
                .setCallback((e, result) -> {
                    if (e == null) {
                        mainContent.setText(result);
                    } else {
                        AlertHelper.showError(ReaderTextActivity.this, e.getMessage());
                    }
                });
    }

    @Override
    public void finish() {
        super.finish();
        TrackingUtil.trackClose(String.valueOf(product.getEntityId()));
    }

}
