/*
 * Activity that shows the education library as category rows, a loading overlay, an empty message,
 * an error dialog and PDFs in a fragment. onCreate wires the toolbar and hands the category
 * RecyclerView and intent extras to EducationPT, which drives every state change through the View
 * methods. Destruction is forwarded so the presenter can release its download work.
 */
package co.com.quasato.midoctorlibrary.classes.education.list;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.general.PdfFragment;

public class EducationVW extends AppCompatActivity implements EducationCT.View {

    private EducationCT.Presenter mPresenter;
    private RecyclerView rvCategories;
    private RelativeLayout rlLoading;
    TextView txtNoContent;
    private Toolbar toolbar;
    private TextView txtTitle;
    private ImageButton btnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mdl_education_vw);
        rvCategories = findViewById(R.id.mdl_education_rv_categories);
        rlLoading = findViewById(R.id.mdl_education_loading);
        txtNoContent = findViewById(R.id.mdl_education_no_content);
        toolbar = findViewById(R.id.container_new_toolbar);
        txtTitle = (TextView) toolbar.findViewById(R.id.text_view_title_new_toolbar);
        btnBack = (ImageButton) toolbar.findViewById(R.id.image_button_back);
        txtTitle.setText(getString(R.string.mdl_education_my_health));
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The presenter starts loading in its constructor, so all views must be found before this
        // line, and the extras must carry groupId.
        mPresenter = new EducationPT(this, this, rvCategories, getIntent().getExtras());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the presenter stop any pending download.
        mPresenter.onDestroy();
    }

    @Override
    public void showLoading() {
        rlLoading.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        rlLoading.setVisibility(View.GONE);
    }

    @Override
    public void showErrorAndClose() {
        // The dialog cannot be dismissed by back or outside touch, and OK finishes the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.mdl_education_an_error_occurred));
        builder.setCancelable(false);
        builder.setPositiveButton(
                "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        // A failure to show the dialog is logged instead of crashing the screen.
        try {
            builder.show();
        } catch (Exception e) {
            Log.i("ERRORCATCH", e.getMessage());
        }
    }

    @Override
    public void showPdf(String path) {
        // Any earlier fragment tagged pdf is removed in the same transaction so only one is shown,
        // and the back stack entry makes back return to the list.
        FragmentTransaction tr = getFragmentManager().beginTransaction();
        final Fragment prev = getFragmentManager().findFragmentByTag("pdf");
        if (prev != null) {
            tr.remove(prev);
        }
        tr.addToBackStack(null);
        PdfFragment newFragment = new PdfFragment();
        Bundle args = new Bundle();
        args.putString("filename", path);
        // The current screen width and height in pixels travel with the file path in the fragment
        // arguments.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        args.putInt("width", metrics.widthPixels);
        args.putInt("height", metrics.heightPixels);
        newFragment.setArguments(args);
        newFragment.show(tr, "pdf");
    }

    @Override
    public void showCategoryContent() {
        // Only shows; nothing in this class hides the list or the empty message again.
        rvCategories.setVisibility(View.VISIBLE);
    }

    @Override
    public void showNoContent() {
        txtNoContent.setVisibility(View.VISIBLE);
    }
}
