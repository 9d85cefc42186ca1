/*
 * Holds one education item as a mutable bean, with a copy constructor for duplicating an item and
 * a helper that turns a type string into a TypeContent. The mapper fills every field except
 * contentId, which callers must set from the snapshot key after mapping.
 */
package co.com.quasato.midoctorlibrary.classes.education.list.model;

import com.google.firebase.database.Exclude;

/**
 * One health-education item (education/content/<contentId>): a video or a PDF with its name,
 * cover image and URL. Mapped by the database's bean mapper; contentId is the node key and is set
 * by hand.
 */
public class Content {

    /**
     * Kinds of content; the database's type holds the constant's name.
     */
    public enum TypeContent {
        video,
        pdf
    }

    private String contentId;
    private String categoryId;
    /**
     * Stays 0 when the node has no status child, since the mapper only sets the properties it
     * finds.
     */
    private int status;
    private String type;
    private String url;
    private String img;
    private String name;

    public Content() {
    }

    /**
     * Copies every field, contentId included, so the copy keeps its node key even though the
     * mapper never writes it.
     */
    public Content(Content content) {
        this.contentId = content.contentId;
        this.categoryId = content.categoryId;
        this.status = content.status;
        this.type = content.type;
        this.url = content.url;
        this.img = content.img;
        this.name = content.name;
    }

    /**
     * The kind named by type; anything that is not "video" is opened as a PDF.
     */
    public TypeContent getTypeContent(String type) {
        // Case-sensitive match: "video" gives video, while "Video", null or any unknown type all
        // fall through to pdf.
        if (TypeContent.video.name().equals(type)) {
            return TypeContent.video;
        }
        return TypeContent.pdf;
    }

    /**
     * Excluded from mapping in both directions, so the key is never written as a child and never
     * read from one.
     */
    @Exclude
    public String getContentId() {
        return contentId;
    }

    @Exclude
    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
