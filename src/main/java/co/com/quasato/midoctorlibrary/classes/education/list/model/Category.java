/*
 * Builds a category either empty, for the setter path, or straight from a database snapshot,
 * reading the node key and two of its children.
 */
package co.com.quasato.midoctorlibrary.classes.education.list.model;

import com.google.firebase.database.DataSnapshot;

/**
 * A category of a health-education group. Read from a child of education/groups/<g>/categories:
 * the node key is the categoryId that contents point to, with name and status (1 = shown) as
 * children.
 */
public class Category {

    private String categoryId;
    private String name;
    private int status;

    public Category() {
    }

    public Category(DataSnapshot ds) {
        this.categoryId = ds.getKey();
        this.name = ds.child("name").getValue(String.class);
        // Read as a boxed Integer because getValue gives null when the child is absent.
        Integer status = ds.child("status").getValue(Integer.class);
        // A missing status falls back to 0, so such a category counts as not shown; only a stored
        // 1 makes it visible.
        this.status = status != null ? status : 0;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
