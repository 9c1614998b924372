// Stand-in for coway_server's database: the in-memory collections its servlets share for one run.
package coway.stub;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/** Every record is a JSONObject whose keys are the names the client reads; e-mails are in the "$" form. */
final class Store {
	static final String DOMAIN = "@" + Xmpp.SERVICE;

	final Xmpp.Accounts accounts;
	final Path files; // the server's static files: version.xml, coway.apk, notice.txt
	final Map<String, JSONObject> users = new LinkedHashMap<>(); // e-mail → profile
	final List<JSONObject> cars = new ArrayList<>();
	final List<JSONObject> photos = new ArrayList<>();
	final List<JSONObject> assessments = new ArrayList<>();
	final Map<String, JSONObject> counters = new LinkedHashMap<>(); // e-mail/role → callTimes, loadTimes
	final Map<String, JSONObject> positions = new LinkedHashMap<>(); // e-mail → last longitude, latitude, time
	final List<JSONObject> blogs = new ArrayList<>();
	final List<JSONObject> comments = new ArrayList<>();
	final List<JSONObject> routes = new ArrayList<>();
	final List<JSONObject> histories = new ArrayList<>();
	final Map<String, JSONObject> demands = new LinkedHashMap<>(); // e-mail/role → live carpool demand
	final Map<String, JSONObject> parking = new LinkedHashMap<>(); // e-mail → parking offer
	final Map<String, JSONObject> chauffeur = new LinkedHashMap<>(); // e-mail → chauffeur offer
	private int lastId;

	Store(Xmpp.Accounts accounts, Path files) {
		this.accounts = accounts;
		this.files = files;
	}

	int nextId() {
		return ++lastId;
	}

	JSONObject user(String email) {
		return email == null ? null : users.get(email);
	}

	/** The XMPP password (changed only over XMPP), else the one given at myRegister. */
	String password(String email) {
		String xmpp = accounts.password(email);
		JSONObject user = user(email);
		return xmpp != null ? xmpp : user == null ? "" : user.getString("password");
	}

	String name(String email) {
		JSONObject user = user(email);
		return user == null ? email : user.getString("username");
	}

	String field(String email, String key) {
		JSONObject user = user(email);
		return user == null ? "" : user.optString(key);
	}

	int sex(String email) {
		JSONObject user = user(email);
		return user == null ? 0 : user.optInt("sex");
	}

	JSONObject counter(String email, int role) {
		return counters.computeIfAbsent(email + "/" + role, k -> new JSONObject().put("callTimes", 0).put("loadTimes", 0));
	}

	/** Mean of the average scores given to a user in a role (role -1: both roles); 0 when never assessed. */
	double credit(String email, int role) {
		List<JSONObject> given = where(assessments, a -> a.getString("assessedEmail").equals(email)
				&& (role < 0 || a.getInt("assessedRole") == role));
		return given.stream().mapToDouble(a -> a.getDouble("avgCredit")).average().orElse(0);
	}

	void moved(String email, double longitude, double latitude) {
		if (email != null && (longitude != 0 || latitude != 0))
			positions.put(email, new JSONObject().put("longitude", longitude).put("latitude", latitude).put("time", now()));
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}

	/** Great-circle distance in km between two points given in degrees. */
	static double km(double lon1, double lat1, double lon2, double lat2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static List<JSONObject> where(Collection<JSONObject> rows, Predicate<JSONObject> test) {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject row : rows)
			if (test.test(row)) found.add(row);
		return found;
	}

	static JSONObject byId(Collection<JSONObject> rows, String idKey, String id) {
		for (JSONObject row : rows)
			if (row.get(idKey).toString().equals(id)) return row;
		return null;
	}

	/** The named fields of a record, a missing one as "". */
	static JSONObject pick(JSONObject from, String... keys) {
		JSONObject out = new JSONObject();
		for (String key : keys)
			out.put(key, from.opt(key) == null ? "" : from.get(key));
		return out;
	}

	/** Copies the named fields of a request into a record, a missing one as "". */
	static JSONObject copy(JSONObject request, JSONObject into, String... keys) {
		for (String key : keys)
			into.put(key, request.opt(key) == null ? "" : request.get(key));
		return into;
	}

	static JSONObject flag(String key, boolean value) {
		return new JSONObject().put(key, value);
	}

	static JSONArray array(Collection<JSONObject> rows) {
		return new JSONArray(rows);
	}
}
