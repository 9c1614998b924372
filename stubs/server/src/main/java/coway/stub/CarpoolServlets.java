// Stand-in for coway_server's carpool servlets: usual routes, history and assessment, instant carpooling, parking, chauffeur.
package coway.stub;

import static coway.stub.Store.byId;
import static coway.stub.Store.copy;
import static coway.stub.Store.flag;
import static coway.stub.Store.pick;
import static coway.stub.Store.where;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class CarpoolServlets {
	static final String[] ROUTE = { "origin", "origin_longitude", "origin_latitude", "destination",
			"destination_longitude", "destination_latitude", "beginTime", "num", "cost", "commentdata" };
	static final String[] DEMAND = { "longitude", "latitude", "destinationLongitude", "destinationLatitude",
			"passengerNums", "cost", "taxi", "destinationDescribe" };
	/** The "bare 1" the list screens take for "nothing found". */
	static final String NONE = "1";

	static void register(Map<String, Backend.Servlet> t, Store s) {
		// ---- usual routes
		t.put("insertUserLineInfo", q -> {
			if (s.user(q.optString("email")) == null) return flag("status", false);
			s.routes.add(copy(q, new JSONObject().put("id", String.valueOf(s.nextId())).put("email", q.getString("email"))
					.put("line_role", q.getInt("line_role")).put("check", 1), ROUTE));
			return flag("status", true);
		});
		t.put("updateUserLineInfo", q -> {
			JSONObject route = byId(s.routes, "id", q.optString("id"));
			boolean own = route != null && route.getString("email").equals(q.optString("email"));
			if (own) copy(q, route, ROUTE);
			return flag("status", own);
		});
		t.put("getUserLineInfo", q -> {
			JSONArray out = new JSONArray();
			for (JSONObject route : where(s.routes, r -> r.getString("email").equals(q.getString("email"))
					&& r.getInt("line_role") == q.getInt("line_role")))
				out.put(pick(route, ROUTE).put("id", route.getString("id")).put("check", route.get("check")));
			return out;
		});
		t.put("deleteUserLineInfo", q -> flag("status", s.routes.remove(byId(s.routes, "id", q.get("id").toString()))));
		t.put("updateUserLineCheckStatus", q -> {
			// a string holding [{id:5,check:1},...] with unquoted keys
			Matcher m = Pattern.compile("\\{\\s*id\\s*:\\s*\"?([^,}\"]*)\"?\\s*,\\s*check\\s*:\\s*\"?([^}\"]*)\"?\\s*\\}")
					.matcher(q.optString("array"));
			while (m.find()) {
				JSONObject route = byId(s.routes, "id", m.group(1).trim());
				if (route != null) route.put("check", m.group(2).trim().equals("1") ? 1 : 0);
			}
			return flag("status", true);
		});
		t.put("getLinePartner", q -> {
			String email = q.getString("email");
			int role = q.getInt("line_role");
			double range = q.optDouble("range", 2);
			JSONArray out = new JSONArray();
			for (JSONObject mine : where(s.routes, r -> r.getString("email").equals(email) && r.getInt("line_role") == role
					&& r.getInt("check") == 1)) {
				JSONArray partners = new JSONArray();
				for (JSONObject other : where(s.routes, r -> !r.getString("email").equals(email)
						&& r.getInt("line_role") != role && r.getInt("check") == 1
						&& km(mine, r, "origin_longitude", "origin_latitude") <= range
						&& km(mine, r, "destination_longitude", "destination_latitude") <= range))
					partners.put(pick(other, "email", "origin", "destination", "beginTime", "num", "cost", "commentdata")
							.put("userName", s.name(other.getString("email")))
							.put("phoneNumber", s.field(other.getString("email"), "phoneNum")));
				out.put(new JSONObject().put("checkedLine", pick(mine, "beginTime", "origin", "destination", "num"))
						.put("partnerArray", partners));
			}
			return out;
		});

		// ---- carpool history and assessment
		t.put("insertACarpoolHistory", q -> {
			int id = s.nextId();
			s.histories.add(new JSONObject().put("historyId", id).put("driverEmail", q.optString("driverEmail"))
					.put("passengerEmail", q.optString("passengerEmail")).put("destination", q.optString("destination"))
					.put("carpoolDate", Store.now()).put("driverReviewFlag", 0).put("passengerReviewFlag", 0)
					.put("deletedByDriver", false).put("deletedByPassenger", false));
			return flag("insertFlag", true).put("historyId", id);
		});
		t.put("getCarpoolHistory", q -> {
			String email = q.getString("email");
			boolean passenger = q.getInt("role") == 0;
			String me = passenger ? "passengerEmail" : "driverEmail", other = passenger ? "driverEmail" : "passengerEmail";
			List<JSONObject> rows = where(s.histories, h -> h.getString(me).equals(email)
					&& !h.getBoolean(passenger ? "deletedByPassenger" : "deletedByDriver"));
			if (rows.isEmpty()) return NONE;
			Collections.reverse(rows);
			JSONArray out = new JSONArray();
			for (JSONObject h : rows) {
				String partner = h.getString(other);
				out.put(pick(h, "historyId", "carpoolDate", "destination").put("email", partner)
						.put("username", s.name(partner)).put("phone", s.field(partner, "phoneNum"))
						.put("reviewFlag", h.getInt(passenger ? "driverReviewFlag" : "passengerReviewFlag")));
			}
			return out;
		});
		t.put("deleteCarpoolHistory", q -> {
			boolean any = false;
			for (String id : q.optString("idArrayStr").split(",")) {
				JSONObject h = byId(s.histories, "historyId", id.trim());
				if (h != null) h.put(q.getInt("role") == 0 ? "deletedByPassenger" : "deletedByDriver", any = true);
			}
			return flag("deleteFlag", any);
		});
		t.put("assessUser", q -> {
			String[] scores = q.optString("creditStr").split(",");
			if (scores.length != AccountServlets.SCORES.length || s.user(q.optString("assessedEmail")) == null)
				return flag("assessFlag", false);
			int role = q.getInt("assessedRole");
			JSONObject a = pick(q, "assessedEmail", "assess", "assessEmail").put("assessedRole", role)
					.put("assessTime", Store.now());
			double sum = 0;
			for (int i = 0; i < scores.length; i++) {
				a.put(AccountServlets.SCORES[i], Double.parseDouble(scores[i].trim()));
				sum += Double.parseDouble(scores[i].trim());
			}
			a.put("avgCredit", sum / scores.length);
			String[] complaints = role == 1 ? AccountServlets.DRIVER_COMPLAINTS : AccountServlets.RIDER_COMPLAINTS;
			String[] flags = q.optString("complainStr").split(",");
			for (int i = 0; i < flags.length && i < complaints.length; i++)
				a.put(complaints[i], flags[i].trim().equals("1") ? 1 : 0);
			s.assessments.add(a);
			return flag("assessFlag", true);
		});
		t.put("updateAssessStatus", q -> {
			JSONObject h = byId(s.histories, "historyId", q.get("historyId").toString());
			String key = q.has("driverReviewFlag") ? "driverReviewFlag" : "passengerReviewFlag";
			if (h != null) h.put(key, 1);
			return flag("updateFlag", h != null);
		});

		// ---- instant carpooling
		t.put("getNearbyCarpooling", q -> {
			s.moved(q.getString("email"), q.getDouble("longitude"), q.getDouble("latitude"));
			return matches(s, q, false);
		});
		t.put("getIndividualCarpooling", q -> {
			String email = q.getString("email");
			s.moved(email, q.getDouble("longitude"), q.getDouble("latitude"));
			s.demands.put(email + "/" + q.getInt("roleFlag"), copy(q, new JSONObject().put("email", email)
					.put("roleFlag", q.getInt("roleFlag")).put("onlineStatus", 1).put("lastOnlineTime", Store.now().substring(0, 19)), DEMAND));
			return matches(s, q, true);
		});
		t.put("changeCarpoolingStatus", q -> {
			// 703 sends the current role, 706 the role being left: take every demand of the user offline
			offline(s, q.getString("email"));
			return flag("changeFlag", true);
		});
		t.put("exitSystem", q -> {
			offline(s, q.getString("email"));
			return flag("exitFlag", true);
		});
		t.put("addCallTimes", q -> count(s, q, "callTimes"));
		t.put("addLoadTimes", q -> count(s, q, "loadTimes"));

		// ---- parking (serverType 2) and chauffeur (serverType 1): one offer per user
		t.put("publishParkingServer", q -> publish(s, s.parking, q, "serverTime", "longitude", "latitude", "describe",
				"area", "charge", "serverStatus"));
		t.put("getMyParking", q -> mine(s.parking, q, "serverTime", "longitude", "latitude", "describe", "area", "charge",
				"serverStatus", "updateTime"));
		t.put("getParkingServer", q -> {
			double lon = q.optDouble("longitude", 0), lat = q.optDouble("latitude", 0);
			s.moved(q.optString("email"), lon, lat);
			return offers(s, s.parking, q, o -> Store.km(lon, lat, o.getDouble("longitude"), o.getDouble("latitude"))
					<= q.optDouble("distance", 0), "serverTime", "latitude", "longitude", "describe", "area", "charge", "updateTime");
		});
		t.put("publishCharffeurServer", q -> publish(s, s.chauffeur, q, "serverTime", "serverRange", "charge", "serverStatus"));
		t.put("getMyCharffeur", q -> mine(s.chauffeur, q, "charge", "serverRange", "serverTime", "serverStatus"));
		t.put("getCharffeurServer", q -> offers(s, s.chauffeur, q,
				o -> o.getString("serverRange").contains(q.optString("serverRange")),
				"serverTime", "serverRange", "charge", "updateTime"));
		t.put("changeAroundServer", q -> {
			JSONObject offer = (q.getInt("serverType") == 1 ? s.chauffeur : s.parking).get(q.getString("email"));
			if (offer != null) offer.put("serverStatus", q.getInt("serverStatus"));
			return flag("changeFlag", offer != null);
		});
	}

	private static double km(JSONObject a, JSONObject b, String lonKey, String latKey) {
		return Store.km(Double.parseDouble(a.get(lonKey).toString()), Double.parseDouble(a.get(latKey).toString()),
				Double.parseDouble(b.get(lonKey).toString()), Double.parseDouble(b.get(latKey).toString()));
	}

	/** Online demands of the other role near the caller (and near the caller's destination when asked). */
	private static JSONArray matches(Store s, JSONObject q, boolean byDestination) {
		String email = q.getString("email");
		int role = q.getInt("roleFlag");
		double lon = q.getDouble("longitude"), lat = q.getDouble("latitude");
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject d : s.demands.values()) {
			if (d.getString("email").equals(email) || d.getInt("roleFlag") == role || d.getInt("onlineStatus") != 1) continue;
			JSONObject at = s.positions.getOrDefault(d.getString("email"), d); // where the user was last seen
			double km = Store.km(lon, lat, at.getDouble("longitude"), at.getDouble("latitude"));
			if (km > q.optDouble("range", 5)) continue;
			if (byDestination && Store.km(q.getDouble("destinationLongitude"), q.getDouble("destinationLatitude"),
					d.getDouble("destinationLongitude"), d.getDouble("destinationLatitude")) > q.optDouble("destinationRange", 5))
				continue;
			String who = d.getString("email");
			found.add(pick(d, DEMAND).put("longitude", at.getDouble("longitude")).put("latitude", at.getDouble("latitude"))
					.put("email", who).put("roleFlag", d.getInt("roleFlag"))
					.put("lastOnlineTime", d.getString("lastOnlineTime")).put("username", s.name(who)).put("sex", s.sex(who))
					.put("phoneNumber", s.field(who, "phoneNum")).put("photoByteArrayStr", s.field(who, "photoByteArrayStr"))
					.put("distance", km).put("credit", s.credit(who, d.getInt("roleFlag"))));
		}
		found.sort((a, b) -> Double.compare(a.getDouble("distance"), b.getDouble("distance")));
		return Store.array(found);
	}

	private static void offline(Store s, String email) {
		for (JSONObject d : s.demands.values())
			if (d.getString("email").equals(email)) d.put("onlineStatus", 0);
	}

	private static JSONObject count(Store s, JSONObject q, String key) {
		JSONObject counter = s.counter(q.getString("email"), q.getInt("roleFlag"));
		counter.put(key, counter.getInt(key) + 1);
		return flag("addFlag", true);
	}

	private static JSONObject publish(Store s, Map<String, JSONObject> offers, JSONObject q, String... keys) {
		String email = q.optString("email");
		if (s.user(email) == null) return flag("publishFlag", false);
		offers.put(email, copy(q, new JSONObject().put("email", email).put("updateTime", Store.now().substring(0, 19)), keys));
		return flag("publishFlag", true);
	}

	private static JSONObject mine(Map<String, JSONObject> offers, JSONObject q, String... keys) {
		JSONObject offer = offers.get(q.optString("email"));
		return offer == null ? new JSONObject() : pick(offer, keys);
	}

	/** Lent-out offers of other users whose sex fits (2: any) and that pass the test; NONE when there is none. */
	private static Object offers(Store s, Map<String, JSONObject> offers, JSONObject q,
			java.util.function.Predicate<JSONObject> test, String... keys) {
		int sex = q.optInt("sex", 2);
		JSONArray out = new JSONArray();
		for (JSONObject o : offers.values()) {
			String who = o.getString("email");
			if (o.optInt("serverStatus") == 1 && !who.equals(q.optString("email")) && (sex == 2 || s.sex(who) == sex)
					&& test.test(o))
				out.put(pick(o, keys).put("userName", s.name(who)).put("phoneNumber", s.field(who, "phoneNum"))
						.put("sex", s.sex(who)));
		}
		return out.isEmpty() ? NONE : out;
	}
}
