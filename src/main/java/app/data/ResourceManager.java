/*
 * Downloads the university list and per-language UI strings, caches them through ObjectCache, and
 * answers lookups from that cache with built-in fallbacks. loadData runs UniversitiesLoadTask,
 * whose completion starts ResourcesLoadTask, whose completion opens LoginActivity and finishes the
 * host activity, so the chain reaches login whether or not the requests succeed. Lookups read the
 * selected culture and university from the default shared preferences.
 */
package app.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import app.net.api.BaseApi;
import kz.seltevan.univer.android.R;
import kz.seltevan.univer.android.activities.LoginActivity;
import kz.seltevan.univer.android.app.AppContainer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceManager {
	private Context context;
	private BaseApi api;
	/**
	 * Default shared preferences, read for "pref_lang" and "pref_univer".
	 */
	private  SharedPreferences settings;

	public ResourceManager(Context host){
		context = host;
		api = new BaseApi(context);
		settings = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, String> getResourcesMap(String language){
		ObjectCache cache = AppContainer.getInstance(context).getObjectCache();
		HashMap<String, HashMap<String, String>> resource = (HashMap<String, HashMap<String, String>>)
				cache.load("resource");
		// Null when the cache is unreadable or has no entry for this culture.
		return resource == null ? null : resource.get(language);
	}

	private void saveLanguages(LinkedHashMap<String, String> languages){
		ObjectCache cache = AppContainer.getInstance(context).getObjectCache();
		cache.save("languages", languages);
	}

	private void saveResources(HashMap<String, HashMap<String, String>> resource){
		ObjectCache cache = AppContainer.getInstance(context).getObjectCache();
		cache.save("resource", resource);
	}

	private void saveUniversities(LinkedHashMap<String, String> universities){
		ObjectCache cache = AppContainer.getInstance(context).getObjectCache();
		cache.save("univers", universities);
	}


	private class ResourcesLoadTask extends AsyncTask<Void, Void, Void> {

		Activity activity;

		private ResourcesLoadTask(Activity host) {
			super();
			activity = host;
		}

		@Override
		protected Void doInBackground(Void... params) {
			String response = api.requestWithRetry("user/getResources/", 2, null, activity);
			HashMap<String, HashMap<String, String>> res = new HashMap<>();
			LinkedHashMap<String, String> lang = new LinkedHashMap<>();

			if (response != null) {
				try {
					JSONObject allResources = new JSONObject(response);
					boolean isOk = true;
					if (allResources.opt("code") != null) {
						isOk = allResources.get("code").toString().equals("0");
					}
					// Only a missing code or a code of "0" lets the data be saved.
					if (isOk) {
						JSONArray resources = (JSONArray) allResources.get("data");
						for (int i = 0; i < resources.length(); i++) {
							JSONObject language = resources.getJSONObject(i);
							String langName = language.getString("lang");
							String culture = language.getString("culture");
							JSONArray resourcesLang = language.getJSONArray("resources");
							HashMap<String, String> resLang = new HashMap<>();
							for (int j = 0; j < resourcesLang.length(); j++) {
								// Property names are ignored; each value is split at its first
								// "%", so "title%Hello" is stored as key "title" with text
								// "Hello".
								Iterator<String> it = resourcesLang.getJSONObject(j).keys();
								while (it.hasNext()) {
									String name = it.next();
									String value = resourcesLang.getJSONObject(j).getString(name);
									// each value is "key%text"
									resLang.put(value.substring(0, value.indexOf("%")),
											value.substring(value.indexOf("%") + 1));
								}
							}
							// Languages are keyed by culture and keep server order in the
							// LinkedHashMap, which getLanguages relies on.
							lang.put(culture, langName);
							res.put(culture, resLang);
						}
						// Both maps are saved only after every language has parsed; a
						// JSONException part way through saves nothing and keeps the earlier
						// cache.
						saveLanguages(lang);
						saveResources(res);
					}
				} catch (JSONException ignore) {
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			// Runs on the UI thread after the background work, also when the request returned null
			// or was rejected.
			Intent i = new Intent(activity, LoginActivity.class);
			activity.startActivity(i);
			activity.finish();
		}
	}

	private class UniversitiesLoadTask extends AsyncTask<String, Void, Void>{
		Activity activity;

		private UniversitiesLoadTask(Activity host){
			super();
			activity = host;
		}
		@Override
		protected Void doInBackground(String... params) {
			String responseStr = api.requestWithRetry("user/getUniversNew/", 2, null, activity);
			if(responseStr != null) {
				try {
					JSONObject response = new JSONObject(responseStr);
					boolean isOk = true;
					if (response.opt("code") != null) isOk = response.get("code").toString().equals("0");
					if (isOk) {
						JSONArray universities = (JSONArray) response.get("data");
						LinkedHashMap<String, String> universityNames = new LinkedHashMap<>();
						for (int i = 0; i < universities.length(); i++) {
							JSONObject university = universities.getJSONObject(i);
							// each entry is "name_id"; the map is keyed by id
							String name = university.getString("univer").substring(0,
									university.getString("univer").indexOf("_"));
							String value = university.getString("univer").substring(
									university.getString("univer").indexOf("_") + 1);
							universityNames.put(value, name);
						}
						// Saved only when the whole list has parsed; otherwise the earlier
						// "univers" cache stays.
						saveUniversities(universityNames);
					}
				} catch (JSONException ex) {
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result){
			super.onPostExecute(result);
			// Starting the resource load here keeps the two requests in sequence.
			new ResourcesLoadTask(activity).execute();
		}
	}

	public void loadData(Activity host){
		new UniversitiesLoadTask(host).execute();
	}

	@SuppressWarnings("unchecked")
	public LinkedHashMap<String, String> getLanguages(boolean... ifToMoveCurrentFirst){
		ObjectCache cache = AppContainer.getInstance(context).getObjectCache();
		LinkedHashMap<String, String> result = new LinkedHashMap<>();
		// The second load is served from the in-memory map filled by the first.
		if(AppContainer.getInstance(context).getObjectCache().exists("languages") && cache.load("languages") != null) {
			result = new LinkedHashMap<>((LinkedHashMap<String, String>) cache.load("languages"));
			if(ifToMoveCurrentFirst.length != 1 || ifToMoveCurrentFirst[0]) {
				String defLang;
				if (settings.contains("pref_lang")) {
					// A preferred culture missing from the list is still placed first, mapped to
					// null.
					defLang = result.get(settings.getString("pref_lang", "ru-RU"));
					result.remove(settings.getString("pref_lang", "ru-RU"));
					// LinkedHashMap keeps insertion order, so the map is rebuilt to move the
					// preferred entry to the front; for example, {a, b, c} with b preferred
					// becomes {b, a, c}.
					LinkedHashMap<String, String> temp = new LinkedHashMap<>();
					temp.put(settings.getString("pref_lang", "ru-RU"), defLang);
					temp.putAll(result);
					result = temp;
				}
			}
		}
		else result.put("ru-RU", context.getResources().getString(R.string.russian));
		return result;
	}

	/**
	 * Looks up the text in the cached map for the "pref_lang" culture, then falls back to the
	 * app's string resource with the same name. A key found in neither makes getString throw
	 * Resources.NotFoundException, since getIdentifier returns 0.
	 */
	public String getLocalizedString(String key){
		if(hasResources()) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			String lang = settings.getString("pref_lang", "ru-RU");
			if (getResourcesMap(lang) != null && getResourcesMap(lang).get(key) != null) return getResourcesMap(lang).get(key);
			else {
				String packageName = context.getPackageName();
				int id = context.getResources().getIdentifier(key, "string", packageName);
				return context.getResources().getString(id);
			}
		} else {
			String packageName = context.getPackageName();
			int id = context.getResources().getIdentifier(key, "string", packageName);
			return context.getResources().getString(id);
		}
	}

	@SuppressWarnings("unchecked")
	public LinkedHashMap<String, String> getUniversities(){
		ObjectCache cache = AppContainer.getInstance(context).getObjectCache();
		LinkedHashMap<String, String> result = new LinkedHashMap<>();
		if(AppContainer.getInstance(context).getObjectCache().exists("univers") && cache.load("univers") != null) {
			result = new LinkedHashMap<>((LinkedHashMap<String, String>) cache.load("univers"));
			if(settings.contains("pref_univer")) {
				String defUniv = result.get(settings.getString("pref_univer", "1"));
				result.remove(settings.getString("pref_univer", "1"));
				LinkedHashMap<String, String> temp = new LinkedHashMap<>();
				temp.put(settings.getString("pref_univer", "1"), defUniv);
				temp.putAll(result);
				result = temp;
			}
		} else result.put("1", context.getResources().getString(R.string.univer1));
		return result;
	}

	/**
	 * Checks only that the file exists, not that it can be read.
	 */
	public boolean hasResources(){
		return AppContainer.getInstance(context).getObjectCache().exists("resource");
	}
}
