/*
 * Reads education data from a Firebase Realtime Database with one-shot listeners and hands each
 * result to an OnFirebaseValue callback, asynchronously. getGroup reads a group node and returns
 * its active categories. getContent queries content entries by category and returns the active
 * ones. getViewContent returns the child keys of a content's view node. In getGroup and
 * getContent, null means the node is missing, the read was cancelled, or nothing passed the status
 * filter. getViewContent returns null only when the node is missing or the read was cancelled, and
 * otherwise passes its list on even if it is empty.
 */
package co.com.quasato.midoctorlibrary.classes.education.list.data;

import android.util.Log;

import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.education.list.model.Category;
import co.com.quasato.midoctorlibrary.classes.education.list.model.Content;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class FirebaseManager {

    /**
     * Status value that marks a group as active in getGroup; categories and content are checked
     * against a literal 1 instead.
     */
    static final int STATUS_GROUP = 1;
    private FirebaseDatabase database;

    public FirebaseManager() {
        // The database handle is taken from the MiDoctor singleton once, at construction, and
        // reused for every read.
        database = MiDoctor.getInstance().getFir();
    }

    /**
     * Reads education/groups/<groupId> once. For example, a group with status 1 and categories of
     * status 1, 0 and 1 yields a list of two; a group with status 2 or no status yields null.
     */
    public void getGroup(final String groupId, final OnFirebaseValue<List<Category>> onFirebaseValue) {
        String uri = String.format("education/groups/%s", groupId);
        DatabaseReference dbref = database.getReference(uri);
        dbref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // Read as a boxed Integer so that a missing status child comes back as null
                    // instead of failing.
                    Integer status = dataSnapshot.child("status").getValue(Integer.class);
                    List<Category> categories = new ArrayList<>();


                    Log.d("AUTOCUIDADO", "GroupId: " + groupId);
                    Log.d("AUTOCUIDADO", "Status: " + status);

                    // A group node without status is not shown.
                    if (status != null && status == STATUS_GROUP) {
                        DataSnapshot categoriesDs = dataSnapshot.child("categories");
                        for (DataSnapshot ds : categoriesDs.getChildren()) {
                            Category category = new Category(ds);
                            // Category builds itself from the child snapshot, and only categories
                            // with status 1 are kept.
                            if (category.getStatus() == 1) {
                                categories.add(category);
                            }
                        }
                    }

                    // An empty result is turned into null, so callers only have to check one case
                    // for "nothing to show".
                    if (categories.isEmpty()) {
                        onFirebaseValue.onResponse(null);
                    } else {
                        onFirebaseValue.onResponse(categories);
                    }
                } else {
                    onFirebaseValue.onResponse(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read, such as one denied by database rules, is reported the same way
                // as missing data.
                onFirebaseValue.onResponse(null);
            }
        });
    }

    /**
     * Queries every child of education/content whose categoryId child equals categoryId, then
     * keeps only entries with status 1.
     */
    public void getContent(String categoryId, final OnFirebaseValue<List<Content>> onFirebaseValue) {
        DatabaseReference dbref = database.getReference("education/content/");
        dbref.orderByChild("categoryId").equalTo(categoryId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists()) {
                    List<Content> contents = new ArrayList<>();
                    for (DataSnapshot value : dataSnapshot.getChildren()) {
                        // Firebase bean mapping fills the Content from the child's value; the node
                        // key is not part of that value, so it is copied in with setContentId.
                        Content content = value.getValue(Content.class);
                        if (content != null) {
                            content.setContentId(value.getKey());
                            if (content.getStatus() == 1) {
                                contents.add(content);
                            }
                        }
                    }

                    if (contents.isEmpty()) {
                        onFirebaseValue.onResponse(null);
                    } else {
                        onFirebaseValue.onResponse(contents);
                    }
                } else {
                    onFirebaseValue.onResponse(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                onFirebaseValue.onResponse(null);
            }
        });
    }

    /**
     * Lists the child keys stored under education/viewContent/<contentId>.
     */
    public void getViewContent(String contentId, final OnFirebaseValue<List<String>> onFirebaseValue) {
        String uri = String.format("education/viewContent/%s", contentId);
        DatabaseReference dbref = database.getReference(uri);
        dbref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {

                    List<String> users = new ArrayList<>();
                    for (DataSnapshot value : dataSnapshot.getChildren()) {
                        users.add(value.getKey());
                    }

                    // Unlike the other readers, an empty key list is passed on as is rather than
                    // turned into null.
                    onFirebaseValue.onResponse(users);

                } else {
                    onFirebaseValue.onResponse(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                onFirebaseValue.onResponse(null);
            }
        });
    }
}
