// Stand-in for coway_server's account, profile, car, album, credit and friend servlets.
package coway.stub;

import static coway.stub.Store.array;
import static coway.stub.Store.byId;
import static coway.stub.Store.copy;
import static coway.stub.Store.flag;
import static coway.stub.Store.pick;
import static coway.stub.Store.where;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountServlets {
	/** Complaint rates in the order the credit page lists them; complainStr carries one flag per row. */
	static final String[] DRIVER_COMPLAINTS = { "liedLoadBegin", "liedLoadEnd", "driveNotGood", "violence", "speed",
			"vech", "seriousLate", "stopManyTimes", "notArrive", "carfareDispute", "wrongCarInformation",
			"notObserveProvide", "wrongPhoto", "wrongSex" };
	static final String[] RIDER_COMPLAINTS = { "liedLoadBegin", "liedLoadEnd", "violence", "carfareDispute",
			"notObserveProvide", "wrongPhoto", "wrongSex" };
	static final String[] SCORES = { "courtesy", "clean", "safety", "credit", "worthwhile" };

	static void register(Map<String, Backend.Servlet> t, Store s) {
		// ---- accounts
		t.put("myRegister", q -> {
			String email = q.getString("email");
			JSONObject old = s.user(email);
			// an account whose XMPP registration never followed may register again
			if (old != null && s.accounts.password(email) != null) return flag("registerFlag", false);
			JSONObject user = copy(q, new JSONObject(), "email", "password", "username", "phoneNum");
			user.put("IDcard", q.optString("IDCardNum")).put("sex", q.optInt("sex"))
					.put("photoByteArrayStr", q.optString("uploadBufferStr"))
					.put("coway_id", old != null ? old.getString("coway_id") : String.valueOf(100000 + s.nextId()))
					.put("registrationDate", Store.now()).put("grade", "1").put("answerTimes", 5)
					.put("answerDate", "1970-01-01");
			for (String key : new String[] { "signature", "usualPlace", "otherAccounts", "birthday", "hobbies",
					"specially", "address", "occupation", "company", "education", "school", "major" })
				user.put(key, "");
			s.users.put(email, user);
			return flag("registerFlag", true);
		});
		t.put("findPwd", q -> {
			String email = q.getString("email");
			JSONObject user = s.user(email);
			if (user == null) return new JSONObject().put("questionStatus", s.accounts.password(email) == null ? 0 : 1);
			if (!user.has("question1")) return new JSONObject().put("questionStatus", 1);
			return pick(user, "answerDate", "answerTimes", "question1", "answer1", "question2", "answer2",
					"question3", "answer3").put("questionStatus", 2).put("password", s.password(email));
		});
		t.put("updateAnswerTimes", q -> {
			JSONObject user = s.user(q.getString("email"));
			if (user != null) user.put("answerTimes", q.getInt("answerTimes")).put("answerDate", Store.now().substring(0, 19));
			return flag("updateFlag", user != null);
		});
		t.put("pwdQuestions", q -> new JSONObject()
				.put("hasQuestions", s.user(q.getString("email")) != null && s.user(q.getString("email")).has("question1"))
				.put("password", s.password(q.getString("email"))));
		t.put("setQuestions", q -> update(s, q, "setQusetionsFlag", "question1", "answer1", "question2", "answer2",
				"question3", "answer3"));
		t.put("getAccountInfor", q -> pick(user(s, q), "coway_id", "registrationDate", "otherAccounts"));
		t.put("updateOtherAccounts", q -> update(s, q, "updateFlag", "otherAccounts"));
		t.put("userInfor", q -> {
			String email = q.getString("email");
			JSONObject user = s.user(email);
			if (user == null) return new JSONObject().put("error", "no such user " + email);
			JSONObject car = carInUse(s, email);
			return new JSONObject().put("cowayId", user.getString("coway_id")).put("userName", user.getString("username"))
					.put("roleFlag", car == null ? 0 : 2) // 0: passenger without a car, 2: passenger with a car
					.put("phoneNum", user.getString("phoneNum")).put("notice", notice(s))
					.put("passengerMaxNum", car == null ? 0 : car.getInt("maxinumPassenger"));
		});

		// ---- profile
		t.put("userBasicInfor", q -> pick(user(s, q), "photoByteArrayStr", "username", "grade", "signature", "usualPlace")
				.put("sex", String.valueOf(s.sex(q.getString("email"))))
				.put("credit", String.valueOf(s.credit(q.getString("email"), -1))));
		t.put("changePhoto", q -> update(s, q, "changeFlag", "photoByteArrayStr"));
		t.put("changeSignature", q -> update(s, q, "changeFlag", "signature"));
		t.put("changeUsualPlace", q -> update(s, q, "changeFlag", "usualPlace"));
		t.put("userPersonalInfor", q -> pick(user(s, q), "birthday", "hobbies", "specially", "phoneNum", "IDcard", "address"));
		t.put("updatePersonalInfor", q -> update(s, q, "updateFlag", "birthday", "hobbies", "specially", "IDcard",
				"phoneNum", "address"));
		t.put("getOccupationInfor", q -> pick(user(s, q), "occupation", "company", "education", "school", "major"));
		t.put("updateOccupationInfor", q -> update(s, q, "updateFlag", "occupation", "company", "education", "school",
				"major"));

		// ---- cars
		t.put("carInfor", q -> {
			JSONArray out = new JSONArray();
			for (JSONObject car : where(s.cars, c -> c.getString("email").equals(q.getString("email"))))
				out.put(pick(car, "carId", "carStyle", "carType", "carColor", "registerTime", "plateNumber",
						"maxinumPassenger", "carRemarks", "useFlag"));
			return out;
		});
		t.put("addACar", q -> {
			if (s.user(q.getString("email")) == null) return flag("addFlag", false);
			JSONObject car = copy(q, new JSONObject(), "email", "carType", "carStyle", "plateNumber", "carColor",
					"maxinumPassenger", "carRemarks", "useFlag");
			car.put("carId", s.nextId()).put("registerTime", Store.now().substring(0, 10));
			if (car.optInt("useFlag") == 1) useOnly(s, car);
			s.cars.add(car);
			return flag("addFlag", true);
		});
		t.put("updateCarInfor", q -> {
			JSONObject car = byId(s.cars, "carId", q.get("carId").toString());
			if (car == null) return flag("updateFlag", false);
			copy(q, car, "carType", "carStyle", "plateNumber", "carColor", "maxinumPassenger", "carRemarks", "useFlag");
			if (car.optInt("useFlag") == 1) useOnly(s, car);
			return flag("updateFlag", true);
		});
		t.put("deleteACar", q -> {
			JSONObject car = byId(s.cars, "carId", q.get("carId").toString());
			if (car == null || !car.getString("email").equals(q.getString("email"))) return flag("deleteFlag", false);
			s.cars.remove(car);
			List<JSONObject> left = where(s.cars, c -> c.getString("email").equals(car.getString("email")));
			if (!left.isEmpty() && carInUse(s, car.getString("email")) == null) useOnly(s, left.get(0));
			return flag("deleteFlag", true);
		});
		t.put("setDefaultUseCar", q -> {
			JSONObject car = byId(s.cars, "carId", q.get("carId").toString());
			if (car == null || !car.getString("email").equals(q.getString("email"))) return flag("setFlag", false);
			useOnly(s, car);
			return flag("setFlag", true);
		});

		// ---- album
		t.put("getPhotos", q -> {
			JSONArray out = new JSONArray();
			for (JSONObject photo : where(s.photos, p -> p.getString("email").equals(q.getString("email"))))
				out.put(pick(photo, "photoId", "photoRemarks", "photoByteArrayStr"));
			return out;
		});
		t.put("addAPhoto", q -> {
			if (s.user(q.getString("email")) == null) return flag("addFlag", false);
			s.photos.add(copy(q, new JSONObject(), "email", "photoByteArrayStr", "photoRemarks")
					.put("photoId", String.valueOf(s.nextId())));
			return flag("addFlag", true);
		});
		t.put("deleteAPhoto", q -> flag("deleteFlag", s.photos.remove(ownPhoto(s, q))));
		t.put("updatePhotoRemarks", q -> {
			JSONObject photo = ownPhoto(s, q);
			if (photo != null) photo.put("photoRemarks", q.optString("photoRemarks"));
			return flag("updateFlag", photo != null);
		});

		// ---- credit
		t.put("getAllCreditInfor", q -> {
			String email = q.getString("email");
			int role = q.getInt("roleFlag");
			List<JSONObject> given = where(s.assessments, a -> a.getString("assessedEmail").equals(email)
					&& a.getInt("assessedRole") == role);
			JSONObject scores = new JSONObject().put("avgCredit", s.credit(email, role));
			for (String key : SCORES)
				scores.put(key, given.stream().mapToDouble(a -> a.getDouble(key)).average().orElse(0));
			JSONObject counter = s.counter(email, role);
			int calls = counter.getInt("callTimes"), loads = counter.getInt("loadTimes");
			JSONObject complaints = new JSONObject().put("loadTimes", loads)
					.put("call", calls == 0 ? 0 : Math.min(1.0, (double) loads / calls));
			for (String key : DRIVER_COMPLAINTS)
				complaints.put(key, given.isEmpty() ? 0 : given.stream().filter(a -> a.optInt(key) == 1).count()
						/ (double) given.size());
			JSONArray assessed = new JSONArray();
			for (JSONObject a : given)
				assessed.put(new JSONObject().put("assessUsername", s.name(a.getString("assessEmail")))
						.put("assessTime", a.getString("assessTime")).put("assessContent", a.getString("assess")));
			return new JSONObject().put("detailCreditJson", scores).put("detailComplainJson", complaints)
					.put("assessedJsonArray", assessed);
		});

		// ---- friends (lists and groups live on the XMPP roster)
		t.put("getAMyFriendInfo", q -> {
			String jid = q.getString("jid");
			String email = jid.split("/")[0].replace(Store.DOMAIN, "");
			JSONObject user = s.user(email);
			return new JSONObject().put("jid", jid).put("username", user == null ? email : user.getString("username"))
					.put("photoByteArrayStr", s.field(email, "photoByteArrayStr"))
					.put("sex", user == null ? "" : String.valueOf(s.sex(email))).put("signature", s.field(email, "signature"));
		});
		t.put("searchFriendsServlet", q -> {
			String key = q.optString("searchStr").trim().toLowerCase();
			JSONArray out = new JSONArray();
			for (JSONObject user : s.users.values())
				if (!key.isEmpty() && (user.getString("email").toLowerCase().contains(key)
						|| user.getString("username").toLowerCase().contains(key) || user.getString("coway_id").equals(key)))
					out.put(new JSONObject().put("email", user.getString("email")).put("username", user.getString("username"))
							.put("sex", String.valueOf(user.optInt("sex"))));
			return out;
		});
		t.put("getNearbyPeople", q -> {
			String email = q.optString("email");
			double lon = q.optDouble("longitude", 0), lat = q.optDouble("latitude", 0);
			double range = q.optDouble("range", 5);
			int sex = q.optInt("sex", 2);
			long minutes = q.optLong("time", 0);
			s.moved(email, lon, lat);
			String since = minutes <= 0 ? "" : new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
					.format(new java.util.Date(System.currentTimeMillis() - minutes * 60_000));
			List<JSONObject> near = new ArrayList<>();
			s.positions.forEach((who, pos) -> {
				JSONObject user = s.user(who);
				double km = Store.km(lon, lat, pos.getDouble("longitude"), pos.getDouble("latitude"));
				if (user != null && !who.equals(email) && km <= range && (sex == 2 || user.optInt("sex") == sex)
						&& pos.getString("time").compareTo(since) >= 0)
					near.add(pick(user, "email", "username", "photoByteArrayStr", "signature").put("sex", user.optInt("sex"))
							.put("distance", km).put("lastOnlineTime", pos.getString("time").substring(0, 19)));
			});
			near.sort(Comparator.comparingDouble(p -> p.getDouble("distance")));
			return array(near);
		});
	}

	/** The user named by the request's email, or an empty record (every picked field then reads ""). */
	private static JSONObject user(Store s, JSONObject q) {
		JSONObject user = s.user(q.optString("email"));
		return user == null ? new JSONObject() : user;
	}

	/** Copies the request's fields into the user's record; answers {flagKey: found}. */
	private static JSONObject update(Store s, JSONObject q, String flagKey, String... keys) {
		JSONObject user = s.user(q.optString("email"));
		if (user != null) copy(q, user, keys);
		return flag(flagKey, user != null);
	}

	static JSONObject carInUse(Store s, String email) {
		for (JSONObject car : s.cars)
			if (car.getString("email").equals(email) && car.optInt("useFlag") == 1) return car;
		return null;
	}

	private static void useOnly(Store s, JSONObject car) {
		for (JSONObject other : where(s.cars, c -> c.getString("email").equals(car.getString("email"))))
			other.put("useFlag", other == car ? 1 : 0);
	}

	private static JSONObject ownPhoto(Store s, JSONObject q) {
		JSONObject photo = byId(s.photos, "photoId", q.get("photoId").toString());
		return photo != null && photo.getString("email").equals(q.optString("email")) ? photo : null;
	}

	/** The home-page marquee: the text the operator keeps in notice.txt beside version.xml. */
	private static String notice(Store s) throws java.io.IOException {
		Path file = s.files.resolve("notice.txt");
		return Files.isRegularFile(file) ? Files.readString(file).trim() : "";
	}
}
