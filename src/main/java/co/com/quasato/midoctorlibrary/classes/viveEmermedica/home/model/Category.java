/*
 * Holds the content of one onboarding screen, built from a JSON object by getCategoy. String
 * fields are read through JsonTools, and the image, video and link values are wrapped as Uri. The
 * button comes from a nested "button" object. Onboarding reads these public fields directly to
 * fill its views.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.home.model;

import android.net.Uri;

import co.com.quasato.midoctorlibrary.classes.general.base.JsonTools;

import org.json.JSONException;
import org.json.JSONObject;

public class Category {
    public String title;
    public String subtitle;
    public Uri image;
    public Uri video;
    public Uri url;
    public String description;
    public String textButton;
    public String urlText;
    /**
     * The field is a boxed Boolean, but the constructor takes a primitive boolean.
     */
    public Boolean state;
    public TypeButton typeButton;

    public Category(String title, String subtitle, Uri image, Uri video, Uri url, String description, String textButton, String urlText, boolean state, TypeButton typeButton) {
        this.title = title;
        this.subtitle = subtitle;
        this.urlText = urlText;
        this.image = image;
        this.textButton = textButton;
        this.video = video;
        this.url = url;
        this.description = description;
        this.state = state;
        this.typeButton = typeButton;
    }

    public static Category getCategoy(JSONObject object) {
        String title = JsonTools.getString(object, "title");
        String subtitle = JsonTools.getString(object, "subtitle");
        String textButton = JsonTools.getString(object, "textButton");
        String urlText = JsonTools.getString(object, "urlText");
        // Onboarding later compares the text of video and url with the empty string to decide
        // whether to show the video button and the link row.
        Uri image = Uri.parse(JsonTools.getString(object, "image"));
        Uri videoUri = Uri.parse(JsonTools.getString(object, "video"));
        Uri url = Uri.parse(JsonTools.getString(object, "url"));
        String description = JsonTools.getString(object, "description");
        Boolean state = JsonTools.getBoolean(object, "state");

        // typeButton stays null when "button" is missing or is not an object, because
        // getJSONObject then throws a JSONException, which the catch below logs.
        TypeButton typeButton = null;

        try {
            JSONObject button = object.getJSONObject("button");
            typeButton = new TypeButton(JsonTools.getString(button, "typeButton"),
                    JsonTools.getString(button, "tel"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new Category(title, subtitle, image, videoUri, url, description, textButton, urlText, state, typeButton);

    }

}
