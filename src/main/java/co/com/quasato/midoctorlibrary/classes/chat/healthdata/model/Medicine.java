/*
 * Describes one medicine that is filled either through setters after the no-argument constructor
 * or from a Firebase Realtime Database DataSnapshot. The snapshot constructor reads bprice, cat,
 * formula, idCat, idLab, img, imgLarge and name. Lab, shortname, reference and price are not read
 * from the node and keep their defaults unless set afterwards. Numeric children are read as
 * strings and parsed here, and parse failures are swallowed, so a partly filled object comes back
 * instead of an error.
 */
package co.com.quasato.midoctorlibrary.classes.chat.healthdata.model;

import android.net.Uri;

import com.google.firebase.database.DataSnapshot;

public class Medicine {
    private String name;
    private String shortname;
    private double bprice;
    private String cat;
    private String lab;
    private Uri img;
    private Uri imgLarge;
    private String reference;
    private boolean formula;
    private int idCat;
    private int idLab;
    /**
     * Set only through setPrice; the snapshot constructor fills bprice instead, and the two fields
     * are independent of each other.
     */
    private int price;

    /**
     * Leaves every field at its Java default: null for objects, 0 or 0.0 for numbers, and false
     * for formula.
     */
    public Medicine()
    {

    }

    /**
     * Reads fields in a fixed order inside one outer try; a bad numeric or formula value only
     * leaves that field at its default, and the later fields, including name, are still read.
     */
    public Medicine(DataSnapshot node)
    {
        // Anything thrown outside the inner catches stops the read at that point. Fields set
        // before it keep their values, and construction still completes.
        try
        {
            // A string such as "12.5" gives bprice 12.5, while "abc" throws NumberFormatException,
            // is caught, and leaves bprice at 0.0; a missing or empty value skips parsing
            // altogether.
            String bpriceStr = node.child("bprice").getValue(String.class);
            if(bpriceStr != null && !bpriceStr.equals(""))
            {
                try{
                    setBprice(Double.parseDouble(bpriceStr));
                }catch (NumberFormatException ex){

                }
            }
            String catStr = node.child("cat").getValue(String.class);
            // An empty category is treated like a missing one, so cat stays null rather than
            // holding an empty string.
            if(catStr != null && !catStr.equals(""))
            {
                setCat(catStr);
            }
            // hasChild alone does not rule out a null value, so the value is checked before it is
            // unboxed into the boolean setter.
            if(node.hasChild("formula"))
            {
                Boolean formulaVal = node.child("formula").getValue(Boolean.class);
                if(formulaVal != null)
                {
                    setFormula(formulaVal);
                }
            }
            // Parsed with parseInt, so "7" gives 7 but "7.0" fails and idCat stays 0; idLab below
            // follows the same rule.
            String idCatStr = node.child("idCat").getValue(String.class);
            if(idCatStr != null && !idCatStr.equals(""))
            {
                try{
                    setIdCat(Integer.parseInt(idCatStr));
                }catch (NumberFormatException ex){

                }
            }
            String idLabStr = node.child("idLab").getValue(String.class);
            if(idLabStr != null && !idLabStr.equals(""))
            {
                try{
                    setIdLab(Integer.parseInt(idLabStr));
                }catch (NumberFormatException ex){

                }
            }

            if(node.hasChild("img"))
            {
                String url = node.child("img").getValue(String.class);
                // The inner catch keeps a failed image parse from skipping imgLarge and name.
                try{
                    setImg(Uri.parse(url));
                }catch (Exception ex){

                }

            }

            if(node.hasChild("imgLarge"))
            {
                String url = node.child("imgLarge").getValue(String.class);
                try{
                    setImgLarge(Uri.parse(url));
                }catch (Exception ex){

                }

            }

            // Read last and stored as returned, so a missing name leaves null; unlike cat, an
            // empty value is not filtered out.
            setName(node.child("name").getValue(String.class));


        }catch (Exception ex)
        {

        }
    }

    public double getBprice() {
        return bprice;
    }

    public void setBprice(double bprice) {
        this.bprice = bprice;
    }

    public String getCat() {
        return cat;
    }

    public void setCat(String cat) {
        this.cat = cat;
    }

    public boolean isFormula() {
        return formula;
    }

    public void setFormula(boolean formula) {
        this.formula = formula;
    }

    public int getIdCat() {
        return idCat;
    }

    public void setIdCat(int idCat) {
        this.idCat = idCat;
    }

    public int getIdLab() {
        return idLab;
    }

    public void setIdLab(int idLab) {
        this.idLab = idLab;
    }

    public Uri getImg() {
        return img;
    }

    public void setImg(Uri img) {
        this.img = img;
    }

    public Uri getImgLarge() {
        return imgLarge;
    }

    public void setImgLarge(Uri imgLarge) {
        this.imgLarge = imgLarge;
    }

    public String getLab() {
        return lab;
    }

    public void setLab(String lab) {
        this.lab = lab;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getShortname() {
        return shortname;
    }

    public void setShortname(String shortname) {
        this.shortname = shortname;
    }

}
