/*
 * Backend stand-in (see Backend): the endpoints of Vive (/onboarding/*, /liveEmer/*, /liveEmerDirectory/*),
 * computed from the data's "vive" section:
 *   "onboarding":   {clientKey: {title, subtitle, image, video, url, urlText, description, textButton, button{typeButton, tel}}}
 *                   (state: whether the user has already been shown it; the first answer is false)
 *   "cities":       [{CODE, NAME, STATE}]
 *   "specialities": [{code, name}]
 *   "doctors":      [{fullname, address, mobile, img, axaBelong, city (CODE), specialities [code]}]
 *   "alliances":    [{name, discount, description, phone, img, link, city (CODE), category{code,name}, benefit{code,name}}]
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class ViveRoutes {
    private ViveRoutes() {
    }

    static void register(final Backend b) throws Exception {
        final JSONObject vive = b.section("vive");

        // GET /onboarding/getOnboardingClient/<clientKey>: {} when the client has none
        b.route("GET", "/onboarding/getOnboardingClient/", call -> {
            String uid = call.user();
            String key = call.params.get(0);
            JSONObject onboarding = vive.optJSONObject("onboarding");
            if (onboarding == null || !onboarding.has(key)) return new JSONObject();
            JSONObject seen = vive.optJSONObject("seen");
            if (seen == null) vive.put("seen", seen = new JSONObject());
            JSONArray mine = seen.optJSONArray(uid);
            if (mine == null) seen.put(uid, mine = new JSONArray());
            boolean state = contains(mine, key);
            if (!state) mine.put(key);
            return new JSONObject(onboarding.getJSONObject(key).toString()).put("state", state);
        });

        // GET /liveEmer/getCitysAndSpecialties: {CODE: {NAME, CODE, STATE, SPECIALTIES: {code: {name, code}}}},
        // each city with the specialities that some doctor of it has
        b.route("GET", "/liveEmer/getCitysAndSpecialties", call -> {
            call.user();
            JSONObject answer = new JSONObject();
            for (JSONObject city : list(vive, "cities")) {
                String code = city.getString("CODE");
                JSONObject specialties = new JSONObject();
                for (JSONObject doctor : list(vive, "doctors")) {
                    if (!code.equals(doctor.optString("city"))) continue;
                    JSONArray codes = doctor.optJSONArray("specialities");
                    for (int i = 0; codes != null && i < codes.length(); i++) {
                        JSONObject speciality = speciality(vive, codes.getString(i));
                        if (speciality != null) specialties.put(speciality.getString("code"), speciality);
                    }
                }
                if (specialties.length() == 0) continue;
                answer.put(code, new JSONObject().put("NAME", city.getString("NAME")).put("CODE", code)
                        .put("STATE", city.getString("STATE")).put("SPECIALTIES", specialties));
            }
            return answer;
        });

        // GET /liveEmer/getDoctorsByCityAndSpecialties/<city>/<speciality>
        b.route("GET", "/liveEmer/getDoctorsByCityAndSpecialties/", call -> {
            call.user();
            String cityCode = call.params.get(0);
            String specialityCode = call.params.size() > 1 ? call.params.get(1) : "";
            JSONObject city = city(vive, cityCode);
            JSONArray answer = new JSONArray();
            for (JSONObject doctor : list(vive, "doctors")) {
                JSONArray codes = doctor.optJSONArray("specialities");
                if (city == null || !cityCode.equals(doctor.optString("city")) || codes == null || !contains(codes, specialityCode)) continue;
                JSONArray specialities = new JSONArray();
                for (int i = 0; i < codes.length(); i++) {
                    JSONObject speciality = speciality(vive, codes.getString(i));
                    if (speciality != null) specialities.put(speciality);
                }
                answer.put(new JSONObject().put("fullname", doctor.optString("fullname")).put("address", doctor.optString("address"))
                        .put("mobile", doctor.optString("mobile")).put("img", doctor.optString("img"))
                        .put("axaBelong", doctor.optBoolean("axaBelong"))
                        .put("city", new JSONObject().put("NAME", city.getString("NAME")).put("STATE", city.getString("STATE")))
                        .put("doctorSpecialities", specialities));
            }
            return answer;
        });

        // GET /liveEmerDirectory/getCitiesForMovil: the cities that have alliances
        b.route("GET", "/liveEmerDirectory/getCitiesForMovil", call -> {
            call.user();
            JSONArray answer = new JSONArray();
            for (JSONObject city : list(vive, "cities")) {
                if (!alliances(vive, city.getString("CODE"), null, null).isEmpty()) answer.put(city);
            }
            return answer;
        });

        // GET /liveEmerDirectory/getCategoriesbyCity/<city>: [{name, code}]
        b.route("GET", "/liveEmerDirectory/getCategoriesbyCity/", call -> {
            call.user();
            return distinct(alliances(vive, call.params.get(0), null, null), "category");
        });

        // GET /liveEmerDirectory/getBenefistFromCategoriesByCity/<city>/<category>: [{name, code}]
        b.route("GET", "/liveEmerDirectory/getBenefistFromCategoriesByCity/", call -> {
            call.user();
            return distinct(alliances(vive, call.params.get(0), param(call, 1), null), "benefit");
        });

        // GET /liveEmerDirectory/getAlliancesFromBenefistByCity/<city>/<category>/<benefit>
        b.route("GET", "/liveEmerDirectory/getAlliancesFromBenefistByCity/", call -> {
            call.user();
            JSONArray answer = new JSONArray();
            for (JSONObject a : alliances(vive, call.params.get(0), param(call, 1), param(call, 2))) {
                answer.put(new JSONObject().put("name", a.optString("name")).put("discount", a.optString("discount"))
                        .put("description", a.optString("description")).put("phone", a.optString("phone"))
                        .put("img", a.optString("img")).put("link", a.optString("link")));
            }
            return answer;
        });
    }

    private static String param(Backend.Call call, int i) {
        return call.params.size() > i ? call.params.get(i) : "";
    }

    private static List<JSONObject> list(JSONObject vive, String name) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = vive.optJSONArray(name);
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private static JSONObject city(JSONObject vive, String code) throws Exception {
        for (JSONObject city : list(vive, "cities")) if (code.equals(city.optString("CODE"))) return city;
        return null;
    }

    private static JSONObject speciality(JSONObject vive, String code) throws Exception {
        for (JSONObject s : list(vive, "specialities")) {
            if (code.equals(s.optString("code"))) return new JSONObject().put("name", s.getString("name")).put("code", code);
        }
        return null;
    }

    /** The alliances of a city, of a category and of a benefit (null: any). */
    private static List<JSONObject> alliances(JSONObject vive, String city, String category, String benefit) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : list(vive, "alliances")) {
            if (!city.equals(a.optString("city"))) continue;
            if (category != null && !category.equals(a.getJSONObject("category").optString("code"))) continue;
            if (benefit != null && !benefit.equals(a.getJSONObject("benefit").optString("code"))) continue;
            out.add(a);
        }
        return out;
    }

    /** The distinct {name, code} of the given key over the alliances, in order of appearance. */
    private static JSONArray distinct(List<JSONObject> alliances, String key) throws Exception {
        JSONArray out = new JSONArray();
        List<String> codes = new ArrayList<>();
        for (JSONObject a : alliances) {
            JSONObject item = a.getJSONObject(key);
            if (codes.contains(item.getString("code"))) continue;
            codes.add(item.getString("code"));
            out.put(new JSONObject().put("name", item.getString("name")).put("code", item.getString("code")));
        }
        return out;
    }

    private static boolean contains(JSONArray a, String value) {
        for (int i = 0; i < a.length(); i++) if (value.equals(a.optString(i))) return true;
        return false;
    }
}
