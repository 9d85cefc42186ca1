/*
 * Loads a group's categories and each category's content, builds a leading "see it again" row from
 * the user's viewed items, and binds everything to the categories RecyclerView. The flow runs
 * start, then one content request per category, then seeAgain once no request is outstanding, then
 * clearData and setAdapterRV. Category rows and content lists are linked only by category id:
 * getContents finds a list by the id of its first item, so each inner list is expected to hold
 * items of one category. Selecting an item opens a video or queues a download, and records the
 * item in the see-again row.
 */
package co.com.quasato.midoctorlibrary.classes.education.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.chat.mainchat.util.OnVolleyResponse;
import co.com.quasato.midoctorlibrary.classes.education.list.adapters.CategoryAdapter;
import co.com.quasato.midoctorlibrary.classes.education.list.data.FirebaseManager;
import co.com.quasato.midoctorlibrary.classes.education.list.data.VolleyManager;
import co.com.quasato.midoctorlibrary.classes.education.list.model.Category;
import co.com.quasato.midoctorlibrary.classes.education.list.model.Content;
import co.com.quasato.midoctorlibrary.classes.education.list.util.DownloadFile;
import co.com.quasato.midoctorlibrary.classes.education.list.util.OnContentSelectedListener;
import co.com.quasato.midoctorlibrary.classes.education.video.VideoVW;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EducationPT implements EducationCT.Presenter, OnContentSelectedListener {

    private EducationCT.View mView;
    private Context mContext;
    private Bundle mArgs;
    private FirebaseManager mFirebase;
    private VolleyManager mVolley;
    private String groupId;
    private List<Category> categories;
    /**
     * One list per category that returned content, plus the see-again list when it has items;
     * order follows the order in which responses arrive, not category order.
     */
    private List<List<Content>> contents = new ArrayList<>();
    private DownloadFile downloadFile;
    /**
     * Number of content requests still outstanding; seeAgain runs when it drops back to zero.
     */
    private int waitContent = 0;
    private RecyclerView rvCategories;
    private CategoryAdapter categoryAdapter;
    /**
     * Copies of viewed items tagged with category id seeAgain; once added to contents this same
     * list object is the see-again row, so later additions made through contents also change it.
     */
    List<Content> seeAgain = new ArrayList<>();

    /**
     * Loading starts right away, so args must already hold the group id under the key groupId.
     */
    public EducationPT(EducationCT.View view, Context context, RecyclerView rv, Bundle args) {
        mView = view;
        mContext = context;
        mArgs = args;
        rvCategories = rv;
        mFirebase = new FirebaseManager();
        mVolley = new VolleyManager(mContext);
        start();
    }

    private void start() {
        groupId = mArgs.getString("groupId");
        mFirebase.getGroup(groupId, new OnFirebaseValue<List<Category>>() {
            @Override
            public void onResponse(List<Category> result) {
                mView.hideLoading();
                // A null result shows the empty state and makes no content requests.
                if (result != null) {
                    categories = result;
                    getContentFromCategories();
                } else {
                    mView.showNoContent();
                }
            }
        });
    }

    private void getContentFromCategories() {
        // Each category raises the counter before its request and each response lowers it, with or
        // without content, so seeAgain runs when the count returns to zero.
        for (Category category : categories) {
            waitContent++;
            mFirebase.getContent(category.getCategoryId(), new OnFirebaseValue<List<Content>>() {
                @Override
                public void onResponse(List<Content> result) {
                    mView.hideLoading();
                    if (result != null) {
                        // Null results are skipped, so a category without content gets no list and
                        // is later dropped by clearData.
                        contents.add(result);
                    }
                    waitContent--;
                    if (waitContent == 0) {
                        seeAgain();
                    }
                }
            });
        }
    }

    private void seeAgain() {
        // With no content at all, no see-again row is added and the empty state is shown instead.
        if (!contents.isEmpty()) {
            Category c = new Category();
            c.setName(mContext.getString(R.string.mdl_education_see_it_again));
            c.setCategoryId("seeAgain");
            c.setStatus(1);
            // Inserted first so it renders as the top row; clearData removes it again if no viewed
            // item matched.
            categories.add(0, c);
            mFirebase.getViewContent(MiDoctor.getInstance().getUserID(), new OnFirebaseValue<List<String>>() {
                @Override
                public void onResponse(List<String> result) {
                    if (result != null) {
                        // Each viewed id is checked against every loaded item, and matches are
                        // copied and retagged so the original category's list keeps its own id for
                        // getContents lookups.
                        for (String r : result) {
                            for (List<Content> lC : contents) {
                                for (Content c : lC) {
                                    if (c.getContentId().equals(r)) {
                                        Content con = new Content(c);
                                        con.setCategoryId("seeAgain");
                                        seeAgain.add(con);
                                    }
                                }
                            }
                        }
                        if (!seeAgain.isEmpty()) {
                            contents.add(seeAgain);
                        }
                    }
                    clearData();
                }
            });
        } else {
            mView.showNoContent();
        }
    }

    /**
     * Keeps only categories with a matching content list; for categories seeAgain, A and B where
     * only A returned content and no viewed id matched, the result is just A.
     */
    private void clearData() {
        List<Category> newCategories = new ArrayList<>();
        for (Category c : categories) {
            if (getContents(c.getCategoryId()) != null) {
                newCategories.add(c);
            }
        }
        categories = newCategories;
        setAdapterRV();
    }

    /**
     * Builds a new adapter and vertical layout manager; each row reads its items back through
     * getContents.
     */
    private void setAdapterRV() {
        mView.hideLoading();
        categoryAdapter = new CategoryAdapter(mContext, this, this, categories);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        rvCategories.setLayoutManager(layoutManager);
        rvCategories.setAdapter(categoryAdapter);
        categoryAdapter.notifyDataSetChanged();
        mView.showCategoryContent();
    }

    @Override
    public void onDestroy() {
        if (downloadFile != null) {
            downloadFile.onDestroy();
        }
    }

    @Override
    public List<Content> getContents(String categoryId) {
        // Linear scan comparing each list's first item category id; empty lists are skipped
        // because they carry no id, and null means no list matches.
        if (!contents.isEmpty()) {
            for (List<Content> contentsAux : contents) {
                if (!contentsAux.isEmpty()) {
                    if (contentsAux.get(0).getCategoryId().equals(categoryId)) {
                        return contentsAux;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void returnDownload(String path, String contentId) {
        mView.showPdf(path);
        mView.hideLoading();
    }

    @Override
    public void onContentSelected(Content c) {
        // Videos open VideoVW with their URL, image and title; every other type shows the loader
        // and is queued for download.
        if (c.getTypeContent(c.getType()) == Content.TypeContent.video) {
            Intent intent = new Intent(mContext, VideoVW.class);
            intent.putExtra("urlVideo", c.getUrl());
            intent.putExtra("urlImage", c.getImg());
            intent.putExtra("title", c.getName());
            mContext.startActivity(intent);
        } else {
            mView.showLoading();
            // Created on first use and kept so onDestroy can release it.
            if (downloadFile == null) {
                downloadFile = new DownloadFile(mContext, this);
            }
            downloadFile.addToDownloads(c.getUrl(), c.getContentId());
        }
        // Updates the see-again row: the item is prepended as a copy unless its id is already
        // there, and exist records whether such a row was found.
        boolean yet = false;
        boolean exist = false;
        for (List<Content> contentsA : contents) {
            // Empty lists carry no category id and are skipped.
            if (!contentsA.isEmpty() && contentsA.get(0).getCategoryId().equals("seeAgain")) {
                for (Content con : contentsA) {
                    if (con.getContentId().equals(c.getContentId())) {
                        yet = true;
                    }
                }
                if (!yet) {
                    Content con = new Content(c);
                    con.setCategoryId("seeAgain");
                    contentsA.add(0, con);
                }
                exist = true;
            }
        }
        // No see-again row yet, so its category goes to the top and the seeAgain list holding this
        // item is attached; categoryAdapter is already set because clicks come from rows that
        // setAdapterRV created.
        if (!exist) {
            Category cat = new Category();
            cat.setName(mContext.getString(R.string.mdl_education_see_it_again));
            cat.setCategoryId("seeAgain");
            cat.setStatus(1);
            categories.add(0, cat);
            Content con = new Content(c);
            con.setCategoryId("seeAgain");
            seeAgain.add(0, con);
            contents.add(seeAgain);
            categoryAdapter.setCategories(categories);
        }
        categoryAdapter.notifyDataSetChanged();
        // Registers the view through VolleyManager; both callbacks are empty, so the outcome does
        // not affect the screen.
        mVolley.registerView(c.getContentId(), new OnVolleyResponse() {
            @Override
            public void onResponse(JSONObject result) {
            }

            @Override
            public void onError(VolleyError result) {

            }
        });
    }
}
