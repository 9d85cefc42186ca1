/*
 * Holds one benefit for display. Every field starts non-null (an empty string or Uri.EMPTY), so a
 * field whose setter was never called can be read without a null check. The setters store whatever
 * they are given, null included.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.benefit.model;

import android.net.Uri;

/**
 * An alliance that offers a benefit: name, discount (an integer string or ""), description,
 * phone, image and web link (keys name, discount, description, phone, img, link).
 * The adapter reads every field, so they start empty rather than null.
 */
public class BenefitList {

    public String name = "";
    public String discount = "";
    public String description = "";
    public String phone = "";
    /**
     * Uri.EMPTY marks a missing image or link; the setters overwrite it as given.
     */
    public Uri img = Uri.EMPTY;
    public Uri link = Uri.EMPTY;

    public void setName(String name) {
        this.name = name;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setImg(Uri img) {
        this.img = img;
    }

    public void setLink(Uri link) {
        this.link = link;
    }
}
