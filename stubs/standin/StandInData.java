// Stand-in for the app's backend (the maker's server cannot be had here): the in-memory state behind
// StandInServer, seeded from stubs/backend-data.json, and the work each request does on it.
// Callers hold the server's lock while they use this class.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInData {

    /** An answer the app reads as an error: HTTP status and the text it shows ("description"). */
    public static class ApiError extends RuntimeException {
        public final int status;

        public ApiError(int status, String description) {
            super(description);
            this.status = status;
        }
    }

    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmmss");
    static final DateTimeFormatter SHOW = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    static final String[] PUBLIC_ACCOUNT_KEYS = {"account_type", "uuid", "cloud_percentage", "cloud_forced",
            "app_payment_authorized", "is_active", "full_online", "hidden_online", "otp_denied", "meal_choice"};
    static final String[] PROFILE_KEYS = {"first_name", "last_name", "mobile", "terms_and_conditions", "personal_data",
            "owner_products_marketing", "third_party_products_marketing", "fiscal_code", "address", "city", "zip_code", "province"};

    final JSONObject root;
    final String base;
    private final Random random = new Random();
    private final Map<String, JSONObject> pendingQr = new HashMap<>();

    StandInData(String text, String base) throws JSONException {
        this.base = base;
        this.root = new JSONObject(expand(text, base));
    }

    /** Replaces the data file's tokens: {base}, {d+N}/{d-N} (yyyyMMdd of today +/- N days), {y}. */
    static String expand(String text, String base) {
        LocalDate today = LocalDate.now();
        Matcher m = Pattern.compile("\\{d([+-]\\d+)\\}").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, today.plusDays(Long.parseLong(m.group(1))).format(DAY));
        }
        m.appendTail(sb);
        return sb.toString().replace("{y}", String.valueOf(today.getYear())).replace("{base}", base);
    }

    // ---------------------------------------------------------------- helpers

    static ApiError error(int status, String description) {
        return new ApiError(status, description);
    }

    static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static List<JSONObject> objects(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i) != null) l.add(a.optJSONObject(i));
        return l;
    }

    static JSONArray array(JSONObject o, String key) {
        JSONArray a = o.optJSONArray(key);
        if (a == null) {
            a = new JSONArray();
            put(o, key, a);
        }
        return a;
    }

    static JSONArray toArray(List<JSONObject> l) {
        JSONArray a = new JSONArray();
        for (JSONObject o : l) a.put(o);
        return a;
    }

    static void remove(JSONArray a, JSONObject item) {
        for (int i = 0; i < a.length(); i++) if (a.opt(i) == item) {
            a.remove(i);
            return;
        }
    }

    /** Amount text or number ("10.0", "12,50", 8) in cents. */
    static long cents(Object v) {
        if (v == null || JSONObject.NULL.equals(v)) return 0;
        if (v instanceof Number) return Math.round(((Number) v).doubleValue() * 100);
        String s = v.toString().trim().replace(',', '.');
        if (s.isEmpty()) return 0;
        try {
            return Math.round(Double.parseDouble(s) * 100);
        } catch (NumberFormatException e) {
            throw error(400, "Importo non valido: " + v);
        }
    }

    static String money(long c) {
        return (c < 0 ? "-" : "") + (Math.abs(c) / 100) + "." + String.format(Locale.ROOT, "%02d", Math.abs(c) % 100);
    }

    static String euro(long c) {
        return money(c).replace('.', ',') + " €";
    }

    static int integer(Object v) {
        if (v instanceof Number) return ((Number) v).intValue();
        try {
            return v == null ? 0 : Integer.parseInt(v.toString().trim());
        } catch (NumberFormatException e) {
            throw error(400, "Quantità non valida: " + v);
        }
    }

    static String today() {
        return LocalDate.now().format(DAY);
    }

    static String stamp() {
        LocalDateTime n = LocalDateTime.now();
        return n.format(DAY) + " " + n.format(TIME);
    }

    static String show(String yyyyMMdd) {
        try {
            return LocalDate.parse(yyyyMMdd, DAY).format(SHOW);
        } catch (RuntimeException e) {
            return yyyyMMdd;
        }
    }

    static boolean valid(String expiry) {
        return expiry != null && expiry.compareTo(today()) >= 0;
    }

    static String id() {
        return UUID.randomUUID().toString();
    }

    String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    static Set<String> codes(String list) {
        Set<String> s = new HashSet<>();
        if (list != null) for (String c : list.split("[*,|\\s]+")) if (!c.trim().isEmpty()) s.add(c.trim());
        return s;
    }

    /** The page asked with ?page=&per_page= (10 a page unless said); the whole list when neither is given. */
    static JSONArray page(List<JSONObject> list, Map<String, String> q) {
        return page(list, q, 10);
    }

    static JSONArray page(List<JSONObject> list, Map<String, String> q, int perPage) {
        if (!q.containsKey("page") && !q.containsKey("per_page")) return toArray(list);
        int page = Math.max(1, q.containsKey("page") ? integer(q.get("page")) : 1);
        int per = Math.max(1, q.containsKey("per_page") ? integer(q.get("per_page")) : perPage);
        int from = (page - 1) * per;
        return toArray(list.subList(Math.min(from, list.size()), Math.min(from + per, list.size())));
    }

    JSONObject settings() {
        return root.optJSONObject("settings");
    }

    static JSONObject ok(String description) {
        return obj("status", "OK", "description", description);
    }

    // ---------------------------------------------------------------- users

    List<JSONObject> users() {
        return objects(root.optJSONArray("users"));
    }

    JSONObject user(String uuid) {
        for (JSONObject u : users()) if (u.optString("uuid").equals(uuid)) return u;
        return null;
    }

    JSONObject login(String email, String password) {
        for (JSONObject u : users())
            if (u.optString("email").equalsIgnoreCase(email == null ? "" : email.trim())
                    && u.optBoolean("active") && u.optString("password").equals(password)) return u;
        return null;
    }

    JSONObject userData(String userUuid) {
        JSONObject u = user(userUuid);
        JSONObject p = copy(u.optJSONObject("profile"));
        put(p, "email", u.optString("email"));
        return p;
    }

    JSONObject updateUser(String userUuid, JSONObject body) {
        JSONObject p = user(userUuid).optJSONObject("profile");
        for (String k : PROFILE_KEYS) if (body.has(k) && !body.isNull(k)) put(p, k, String.valueOf(body.opt(k)));
        for (String k : new String[]{"biometric", "otp"}) if (body.has(k)) put(p, k, body.optBoolean(k));
        // complete: what the app's completion screen (Fragment_AggiornaProfilo) requires
        boolean complete = "1".equals(p.optString("personal_data")) && "1".equals(p.optString("terms_and_conditions"));
        for (String k : new String[]{"first_name", "last_name", "fiscal_code"})
            complete &= !p.optString(k).trim().isEmpty();
        if (complete) put(p, "complete_user", "1");
        return ok("I tuoi dati sono stati aggiornati");
    }

    JSONObject updateSecurity(String userUuid, JSONObject body) {
        JSONObject u = user(userUuid);
        JSONObject p = u.optJSONObject("profile");
        String password = body.optString("password");
        if (!password.isEmpty()) {
            if (!u.optString("password").equals(body.optString("old_password")))
                throw error(400, "La password attuale non è corretta");
            if (!password.equals(body.optString("password_confirmation")))
                throw error(400, "Le due password non coincidono");
            put(u, "password", password);
        }
        for (String k : new String[]{"biometric", "otp", "sms"}) if (body.has(k)) put(p, k, body.optBoolean(k));
        return ok("Impostazioni di sicurezza aggiornate. Accedi di nuovo per continuare.");
    }

    JSONObject unsubscribe(String userUuid, JSONObject body) {
        JSONObject u = user(userUuid);
        if (!body.optBoolean("confirm_delete")) throw error(400, "Conferma la cancellazione dell'account");
        String email = body.optString("email");
        if (!email.isEmpty() && !email.equalsIgnoreCase(u.optString("email")))
            throw error(400, "L'email non corrisponde all'account");
        put(u, "active", false);
        return ok("Il tuo account è stato cancellato");
    }

    JSONArray notifications(String userUuid) {
        JSONArray out = new JSONArray();
        for (JSONObject n : objects(user(userUuid).optJSONArray("notifications"))) {
            JSONObject c = copy(n);
            put(c, "user_uuid", userUuid);
            out.put(c);
        }
        return out;
    }

    JSONObject readNotification(String userUuid, String id, JSONObject body) {
        for (JSONObject n : objects(user(userUuid).optJSONArray("notifications")))
            if (n.optString("notify_uuid").equals(id)) {
                put(n, "notify_read", body.optString("reading", "S"));
                return ok("Notifica aggiornata");
            }
        throw error(404, "Notifica non trovata");
    }

    // ---------------------------------------------------------------- accounts

    List<JSONObject> allAccounts() {
        return objects(root.optJSONArray("accounts"));
    }

    List<JSONObject> accounts(String userUuid) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject a : allAccounts()) if (userUuid.equals(a.optString("owner"))) l.add(a);
        return l;
    }

    JSONObject account(String userUuid, String accUuid) {
        for (JSONObject a : accounts(userUuid)) if (a.optString("uuid").equals(accUuid)) return a;
        throw error(404, "Prodotto non trovato");
    }

    JSONObject accountOfType(String userUuid, String type) {
        for (JSONObject a : accounts(userUuid)) if (a.optString("account_type").equals(type)) return a;
        return null;
    }

    JSONObject defaultAccount(String userUuid) {
        List<JSONObject> l = accounts(userUuid);
        for (JSONObject a : l) if ("1".equals(a.optString("is_active"))) return a;
        return l.isEmpty() ? null : l.get(0);
    }

    JSONObject electronic(String userUuid, String accUuid) {
        JSONObject a = accUuid == null || accUuid.isEmpty() ? defaultAccount(userUuid) : account(userUuid, accUuid);
        if (a == null || !"E".equals(a.optString("account_type")))
            throw error(400, "Operazione disponibile solo per i buoni elettronici");
        return a;
    }

    JSONArray accountList(String userUuid) {
        JSONArray out = new JSONArray();
        for (JSONObject a : accounts(userUuid)) {
            JSONObject c = new JSONObject();
            for (String k : PUBLIC_ACCOUNT_KEYS) put(c, k, a.optString(k));
            if ("E".equals(a.optString("account_type"))) put(c, "customer", copy(a.optJSONObject("customer")));
            else put(c, "vouchers_type", a.optString("vouchers_type"));
            out.put(c);
        }
        return out;
    }

    void setDefault(String userUuid, JSONObject acc) {
        for (JSONObject a : accounts(userUuid)) put(a, "is_active", a == acc ? "1" : "0");
    }

    void ensureDefault(String userUuid) {
        List<JSONObject> l = accounts(userUuid);
        for (JSONObject a : l) if ("1".equals(a.optString("is_active"))) return;
        if (!l.isEmpty()) setDefault(userUuid, l.get(0));
    }

    JSONObject newAccount(String userUuid, String type) {
        JSONObject a = obj("owner", userUuid, "account_type", type, "uuid", id(), "cloud_percentage", "", "cloud_forced", "",
                "app_payment_authorized", "C".equals(type) ? "n" : "s", "is_active", "0", "full_online", "N",
                "hidden_online", "C".equals(type) ? "S" : "N", "otp_denied", "N", "meal_choice", "N", "vouchers_type", "",
                "transactions", new JSONArray());
        if ("H".equals(type)) {
            put(a, "enable_premium", false);
            for (String k : new String[]{"vouchers", "wallet_recharges", "movements", "orders", "payments"}) put(a, k, new JSONArray());
        }
        array(root, "accounts").put(a);
        return a;
    }

    JSONObject addAccount(String userUuid, JSONObject body) {
        if (!"E".equals(body.optString("account_type", "E"))) throw error(400, "Tipo di prodotto non valido");
        String cid = body.optString("customer.customer_id").trim(), pid = body.optString("customer.person.person_id").trim();
        String card = body.optString("card.card_code").replace(" ", ""), cvv = body.optString("card.card_validation_value").trim();
        String vat = body.optString("customer.person.vat").trim();
        if (cid.isEmpty() || pid.isEmpty() || card.isEmpty() || vat.isEmpty()) throw error(400, "Compila tutti i campi obbligatori");
        for (JSONObject a : allAccounts()) {
            JSONObject c = a.optJSONObject("customer");
            if (!"E".equals(a.optString("account_type")) || c == null) continue;
            JSONObject person = c.optJSONObject("person"), cardObj = person.optJSONObject("card");
            if (c.optString("customer_id").equalsIgnoreCase(cid) && person.optString("person_id").equalsIgnoreCase(pid)
                    && cardObj.optString("card_code").equals(card) && a.optString("vat").equalsIgnoreCase(vat)
                    && (cvv.isEmpty() || cvv.equals(cardObj.optString("card_validation_value")))) {
                if (userUuid.equals(a.optString("owner"))) throw error(409, "La card è già associata al tuo profilo");
                if (!a.optString("owner").isEmpty() && !a.isNull("owner")) throw error(409, "La card è già associata ad un altro utente");
                put(a, "owner", userUuid);
                put(a, "is_active", "0");
                if ("1".equals(body.optString("is_default"))) setDefault(userUuid, a);
                ensureDefault(userUuid);
                return ok("Buoni elettronici aggiunti correttamente");
            }
        }
        throw error(404, "I dati inseriti non corrispondono a nessuna card");
    }

    JSONObject chosePaperBrands(String userUuid, JSONObject body) {
        List<String> brands = new ArrayList<>();
        for (String b : body.optString("voucher.voucher_brands").split("\\|")) if (!b.trim().isEmpty()) brands.add(b.trim());
        if (brands.isEmpty()) throw error(400, "Selezionare almeno un buono");
        Set<String> known = new HashSet<>();
        for (JSONObject b : objects(root.optJSONArray("voucher_brands"))) known.add(b.optString("voucher_brand_code"));
        for (String b : brands) if (!known.contains(b)) throw error(400, "Emittente non riconosciuto: " + b);
        JSONObject a = accountOfType(userUuid, "C");
        if (a == null) a = newAccount(userUuid, "C");
        put(a, "vouchers_type", String.join("|", brands));
        if ("1".equals(body.optString("is_default"))) setDefault(userUuid, a);
        ensureDefault(userUuid);
        return ok("Buoni cartacei salvati");
    }

    JSONObject enableCadhoc(String userUuid, JSONObject body) {
        if (!"H".equals(body.optString("account_type", "H"))) throw error(400, "Tipo di prodotto non valido");
        if (accountOfType(userUuid, "H") != null) throw error(409, "Il servizio CadHoc è già attivo");
        newAccount(userUuid, "H");
        ensureDefault(userUuid);
        return ok("Il servizio CadHoc è stato attivato. Carica i tuoi buoni per iniziare ad usarli.");
    }

    JSONObject setDefaultAccount(String userUuid, JSONObject body) {
        String type = body.optString("account_type");
        String uuid = body.optString("customer.person.uuid");
        for (JSONObject a : accounts(userUuid)) {
            if (!a.optString("account_type").equals(type)) continue;
            if (uuid.isEmpty() || uuid.equals(a.optString("uuid"))) {
                setDefault(userUuid, a);
                return ok("Prodotto predefinito aggiornato");
            }
        }
        throw error(404, "Prodotto non trovato");
    }

    JSONObject removeAccount(String userUuid, JSONObject body) {
        String type = body.optString("account_type", "E");
        String cid = body.optString("customer.customer_id"), pid = body.optString("customer.person.person_id");
        for (JSONObject a : accounts(userUuid)) {
            if (!a.optString("account_type").equals(type)) continue;
            JSONObject c = a.optJSONObject("customer");
            if (c != null && (!cid.isEmpty() && !cid.equals(c.optString("customer_id"))
                    || !pid.isEmpty() && !pid.equals(c.optJSONObject("person").optString("person_id")))) continue;
            put(a, "is_active", "0");
            if ("E".equals(type)) put(a, "owner", JSONObject.NULL);
            else remove(root.optJSONArray("accounts"), a);
            ensureDefault(userUuid);
            return ok("Prodotto rimosso");
        }
        throw error(404, "Prodotto non trovato");
    }

    // ---------------------------------------------------------------- electronic vouchers: recharges and balances

    static String effectiveExpiry(JSONObject r) {
        String nv = r.optString("new_validity");
        return nv.length() == 8 ? nv : r.optString("expiry_date");
    }

    static JSONObject part(JSONObject recharge, String type) {
        for (JSONObject v : objects(recharge.optJSONArray("vouchers"))) if (type.equals(v.optString("type"))) return v;
        JSONObject v = obj("type", type, "quantity", "0", "used", "0");
        array(recharge, "vouchers").put(v);
        return v;
    }

    static int residue(JSONObject recharge, String type) {
        JSONObject p = part(recharge, type);
        return integer(p.optString("quantity")) - integer(p.optString("used"));
    }

    static List<JSONObject> activeRecharges(JSONObject acc) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject r : objects(acc.optJSONArray("recharges"))) if (valid(effectiveExpiry(r))) l.add(r);
        l.sort(Comparator.comparing(StandInData::effectiveExpiry));
        return l;
    }

    static JSONObject group(String type, boolean premium, TreeMap<Long, Integer> byAmount, JSONArray expiry, long wallet, JSONArray walletExpiry) {
        JSONArray balance = new JSONArray();
        for (Map.Entry<Long, Integer> e : byAmount.entrySet())
            if (e.getValue() > 0) balance.put(obj("amount", money(e.getKey()), "quantity", String.valueOf(e.getValue())));
        return obj("type", type, "enable_premium", premium, "balance", balance, "wallet", wallet / 100.0,
                "balance_expiry", expiry, "wallet_expiry", walletExpiry);
    }

    JSONObject electronicGroup(JSONObject acc, String type) {
        TreeMap<Long, Integer> byAmount = new TreeMap<>();
        JSONArray expiry = new JSONArray();
        for (JSONObject r : activeRecharges(acc)) {
            int n = residue(r, type);
            if (n <= 0) continue;
            long face = cents(r.optString("voucher_amount"));
            byAmount.merge(face, n, Integer::sum);
            expiry.put(obj("amount", money(face), "quantity", String.valueOf(n), "expiry_date", effectiveExpiry(r), "product", type.toUpperCase(Locale.ROOT)));
        }
        return group(type, false, byAmount, expiry, 0, new JSONArray());
    }

    JSONArray balance(String userUuid, String accUuid) {
        JSONObject acc = accUuid == null || accUuid.isEmpty() ? defaultAccount(userUuid) : account(userUuid, accUuid);
        JSONArray out = new JSONArray();
        if (acc == null) return out;
        String type = acc.optString("account_type");
        if ("H".equals(type)) return cadhocBalance(userUuid);
        if ("E".equals(type)) {
            out.put(electronicGroup(acc, "card"));
            out.put(electronicGroup(acc, "cloud"));
        }
        JSONArray online = acc.optJSONArray("online");
        if (online != null) {
            TreeMap<Long, Integer> byAmount = new TreeMap<>();
            for (JSONObject o : objects(online)) byAmount.merge(cents(o.optString("amount")), integer(o.optString("quantity")), Integer::sum);
            out.put(group("online", false, byAmount, new JSONArray(), 0, new JSONArray()));
        }
        return out;
    }

    JSONArray recharges(String userUuid, String accUuid) {
        JSONObject acc = account(userUuid, accUuid);
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject r : objects(acc.optJSONArray("recharges"))) {
            JSONObject c = copy(r);
            JSONArray vouchers = new JSONArray();
            int total = 0;
            for (String t : new String[]{"card", "cloud"}) {
                JSONObject p = part(r, t);
                total += integer(p.optString("quantity"));
                vouchers.put(obj("type", t, "quantity", p.optString("quantity"), "used", p.optString("used")));
            }
            put(c, "vouchers", vouchers);
            put(c, "amount", money(cents(r.optString("voucher_amount")) * total));
            boolean live = valid(effectiveExpiry(r));
            put(c, "move_to_cloud", live && residue(r, "card") > 0 ? "enabled" : "disabled");
            put(c, "move_to_card", !live || residue(r, "cloud") <= 0 ? "disabled"
                    : r.optString("move_to_card_warning").isEmpty() ? "enabled" : "warning");
            if (c.optString("new_validity").isEmpty()) put(c, "new_validity", "0");
            l.add(c);
        }
        l.sort((a, b) -> b.optString("start_date").compareTo(a.optString("start_date")));
        return toArray(l);
    }

    JSONObject recharge(JSONObject acc, String code) {
        for (JSONObject r : objects(acc.optJSONArray("recharges"))) if (r.optString("code").equals(code)) return r;
        throw error(404, "Ricarica non trovata");
    }

    JSONObject moveRecharge(String userUuid, JSONObject body, boolean toCloud) {
        JSONObject acc = electronic(userUuid, body.optString("user_account.uuid"));
        JSONObject r = recharge(acc, body.optString("user_account.recharge.code"));
        String from = toCloud ? "card" : "cloud", to = toCloud ? "cloud" : "card";
        if (!valid(effectiveExpiry(r))) throw error(400, "La ricarica è scaduta");
        int n = residue(r, from);
        if (n <= 0) throw error(400, "Non ci sono buoni " + from + " da trasferire");
        JSONObject src = part(r, from), dst = part(r, to);
        put(src, "quantity", String.valueOf(integer(src.optString("quantity")) - n));
        put(dst, "quantity", String.valueOf(integer(dst.optString("quantity")) + n));
        long face = cents(r.optString("voucher_amount"));
        addTransaction(acc, "transfer", "Trasferimento buoni da " + from + " a " + to, face * n, to, true, n, face,
                null, r.optString("code"), "move_to_" + to, "");
        return ok("Hai trasferito " + n + (n == 1 ? " buono" : " buoni") + " da " + euro(face) + " su " + to
                + " (ricarica " + r.optString("code") + ").");
    }

    JSONObject renewRecharge(String userUuid, JSONObject body) {
        JSONObject acc = electronic(userUuid, body.optString("user_account.uuid"));
        JSONObject r = recharge(acc, body.optString("user_account.recharge.code"));
        String status = r.optString("renew_status");
        if ("not renewable".equals(status)) throw error(400, "La ricarica non è rinnovabile");
        if ("renewed".equalsIgnoreCase(status) || "renewal in progress".equals(status)) throw error(409, "Il rinnovo della ricarica è già stato richiesto");
        LocalDate from = LocalDate.parse(r.optString("expiry_date"), DAY);
        if (from.isBefore(LocalDate.now())) from = LocalDate.now();
        String until = from.plusYears(1).format(DAY);
        put(r, "renew_status", "renewed");
        put(r, "new_validity", until);
        int n = residue(r, "card") + residue(r, "cloud");
        return ok("Rinnovo della ricarica " + r.optString("code") + " effettuato: " + n + " buoni residui validi fino al " + show(until) + ".");
    }

    void addTransaction(JSONObject acc, String type, String description, long amount, String channel, boolean sum,
                        int quantity, long face, JSONObject pos, String rechargeCode, String subtype, String pnr) {
        JSONObject t = obj("datetime", stamp(), "type", type, "description", description, "recharge_code", rechargeCode,
                "sum", sum, "amount", amount / 100.0, "subtype", subtype, "pnr_code", pnr, "channel", channel,
                "vouchers", face > 0 ? obj("amount", face / 100.0, "quantity", quantity) : (Object) quantity);
        if (pos != null) put(t, "pos", pos);
        array(acc, "transactions").put(t);
    }

    JSONArray transactions(String userUuid, String accUuid, Map<String, String> q) {
        JSONObject acc = account(userUuid, accUuid);
        String type = q.getOrDefault("type", "").toLowerCase(Locale.ROOT);
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject t : objects(acc.optJSONArray("transactions")))
            if (type.isEmpty() || type.equals(t.optString("channel"))) l.add(t);
        l.sort((a, b) -> b.optString("datetime").compareTo(a.optString("datetime")));
        return page(l, q);
    }

    JSONObject availability(String userUuid, String accUuid) {
        JSONObject a = account(userUuid, accUuid).optJSONObject("availability");
        return a != null ? a : obj("enabled_days", "-------", "time_slots", new JSONArray());
    }

    JSONObject manageCloud(String userUuid, String accUuid, JSONObject body) {
        JSONObject acc = electronic(userUuid, accUuid);
        if ("S".equals(acc.optString("cloud_forced"))) throw error(400, "La percentuale cloud di questo prodotto non è modificabile");
        int p = integer(body.opt("cloud_percentage"));
        if (p < 0 || p > 100 || p % 10 != 0) throw error(400, "Percentuale non valida");
        put(acc, "cloud_percentage", String.valueOf(p));
        return ok("Dalla prossima ricarica il " + p + "% dei buoni sarà accreditato su cloud");
    }

    JSONObject blockCard(String userUuid, String accUuid) {
        JSONObject card = electronic(userUuid, accUuid).optJSONObject("customer").optJSONObject("person").optJSONObject("card");
        if ("S".equals(card.optString("card_blacklist"))) throw error(409, "La card risulta già bloccata");
        put(card, "card_blacklist", "S");
        return ok("Card bloccata con successo");
    }

    JSONObject deliveryAddress(String userUuid, String accUuid) {
        JSONObject acc = electronic(userUuid, accUuid);
        JSONObject a = acc.optJSONObject("delivery_address");
        if (a == null) {
            JSONObject p = user(userUuid).optJSONObject("profile");
            a = obj("recipient", (p.optString("first_name") + " " + p.optString("last_name")).trim(),
                    "street_address", obj("street_name", p.optString("address")), "post_code", p.optString("zip_code"),
                    "city", p.optString("city"), "province", p.optString("province"), "kind_attention", "");
        }
        return obj("address", copy(a));
    }

    JSONObject updateDeliveryAddress(String userUuid, String accUuid, JSONObject body) {
        JSONObject acc = electronic(userUuid, accUuid);
        if (body.optString("address.street_address.street_name").trim().isEmpty() || body.optString("address.city").trim().isEmpty())
            throw error(400, "Indirizzo e città sono obbligatori");
        put(acc, "delivery_address", obj("recipient", body.optString("address.recipient"),
                "street_address", obj("street_name", body.optString("address.street_address.street_name")),
                "post_code", body.optString("address.post_code"), "city", body.optString("address.city"),
                "province", body.optString("address.province"), "kind_attention", body.optString("address.kind_attention")));
        return obj("status", "ok", "description", "Indirizzo di consegna aggiornato");
    }

    JSONObject tracking(String userUuid, String accUuid) {
        return obj("url_tracking", electronic(userUuid, accUuid).optString("tracking_url"));
    }

    JSONArray mealTypes(String userUuid, String accUuid) {
        JSONArray a = account(userUuid, accUuid).optJSONArray("meal_types");
        return a != null ? a : new JSONArray();
    }

    // ---------------------------------------------------------------- payments with electronic vouchers

    /** Takes vouchers off the cloud part of the live recharges, earliest expiry first; checks everything before changing anything. */
    void consumeCloud(JSONObject acc, Map<Long, Integer> wanted) {
        for (Map.Entry<Long, Integer> e : wanted.entrySet()) {
            int have = 0;
            for (JSONObject r : activeRecharges(acc)) if (cents(r.optString("voucher_amount")) == e.getKey()) have += residue(r, "cloud");
            if (have < e.getValue())
                throw error(400, "Buoni insufficienti: disponibili " + have + " buoni da " + euro(e.getKey()));
        }
        for (Map.Entry<Long, Integer> e : wanted.entrySet()) {
            int need = e.getValue();
            for (JSONObject r : activeRecharges(acc)) {
                if (need == 0) break;
                if (cents(r.optString("voucher_amount")) != e.getKey()) continue;
                int take = Math.min(need, residue(r, "cloud"));
                JSONObject p = part(r, "cloud");
                put(p, "used", String.valueOf(integer(p.optString("used")) + take));
                need -= take;
            }
        }
    }

    static Map<Long, Integer> wanted(JSONArray payment) {
        Map<Long, Integer> w = new TreeMap<>();
        for (JSONObject p : objects(payment)) {
            int q = integer(p.opt("quantity"));
            if (q > 0) w.merge(cents(p.opt("amount")), q, Integer::sum);
        }
        if (w.isEmpty()) throw error(400, "Devi selezionare almeno 1 buono");
        return w;
    }

    static String mealType(JSONObject body) {
        String m = "";
        for (JSONObject p : objects(body.optJSONArray("payment"))) if (m.isEmpty()) m = p.optString("meal_type");
        return m;
    }

    List<JSONObject> venueList(String key) {
        return objects(root.optJSONArray(key));
    }

    JSONObject venue(String uuid) {
        for (String k : new String[]{"venues", "cadhoc_shops"}) for (JSONObject v : venueList(k)) if (v.optString("uuid").equals(uuid)) return v;
        throw error(404, "Locale non trovato");
    }

    static JSONObject posOf(JSONObject v) {
        JSONObject a = v.optJSONObject("location").optJSONObject("address");
        return obj("code", v.optString("code"), "name", v.optString("name"), "location", obj("address", obj(
                "street_address", copy(a.optJSONObject("street_address")), "post_code", a.optString("post_code"), "city", a.optString("city"))));
    }

    void checkAppPayment(JSONObject acc) {
        if ("n".equalsIgnoreCase(acc.optString("app_payment_authorized")))
            throw error(403, "Il pagamento in app non è abilitato per questo prodotto");
    }

    JSONObject checkQrcode(String userUuid, JSONObject body) {
        JSONObject acc = electronic(userUuid, body.optString("user_account.uuid"));
        checkAppPayment(acc);
        String qr = body.optString("pos.qrcode").trim();
        JSONObject v = null;
        for (JSONObject x : venueList("venues")) if (x.optString("qrcode").equals(qr)) v = x;
        if (v == null) throw error(404, "QR code non riconosciuto");
        if (!"ENABLED".equals(v.optJSONObject("payment_mode").optString("qrcode")))
            throw error(400, "Il locale non accetta pagamenti con QR code");
        JSONArray balance = electronicGroup(acc, "cloud").optJSONArray("balance");
        if (balance.length() == 0) throw error(400, "Non hai buoni disponibili su cloud");
        String tx = id(), op = "OP" + digits(8);
        pendingQr.put(tx, obj("account", acc.optString("uuid"), "venue", v.optString("uuid"), "operation_code", op, "meal_type", body.optString("meal_type")));
        return obj("pos", posOf(v), "payment_allowed", obj("id_transaction", tx, "operation_code", op,
                "authorization_code_required", !acc.optString("auth_pin").isEmpty(), "balance", balance));
    }

    JSONObject payQrcode(String userUuid, JSONObject body) {
        JSONObject pending = pendingQr.get(body.optString("id_transaction"));
        if (pending == null) throw error(404, "Transazione non trovata o scaduta");
        JSONObject acc = electronic(userUuid, body.optString("user_account.uuid", pending.optString("account")));
        if (!acc.optString("uuid").equals(pending.optString("account"))) throw error(400, "Il prodotto non corrisponde alla transazione");
        JSONObject v = venue(pending.optString("venue"));
        if (body.has("pos.code") && !v.optString("code").equals(body.optString("pos.code"))) throw error(400, "Il locale non corrisponde alla transazione");
        String pin = acc.optString("auth_pin");
        if (!pin.isEmpty() && !pin.equals(body.optString("pos.authorization_code"))) throw error(400, "Codice di autorizzazione errato");
        Map<Long, Integer> w = wanted(body.optJSONArray("payment"));
        consumeCloud(acc, w);
        pendingQr.remove(body.optString("id_transaction"));
        long total = 0;
        int count = 0;
        for (Map.Entry<Long, Integer> e : w.entrySet()) {
            total += e.getKey() * e.getValue();
            count += e.getValue();
        }
        String meal = mealType(body).isEmpty() ? pending.optString("meal_type") : mealType(body);
        addTransaction(acc, "payment", "Pagamento in app presso " + v.optString("name") + (meal.isEmpty() ? "" : " (" + meal + ")"),
                total, "cloud", false, count, w.size() == 1 ? w.keySet().iterator().next() : 0, posOf(v), "", "qrcode", "");
        return obj("status", "OK", "operation_color", "#4CAF50", "pos", posOf(v), "descrizione_1", "Importo totale",
                "descrizione_2", euro(total), "operation_code", pending.optString("operation_code"), "amount", money(total));
    }

    JSONObject payPos(String userUuid, JSONObject body) {
        JSONObject acc = electronic(userUuid, body.optString("user_account.uuid"));
        checkAppPayment(acc);
        Map<Long, Integer> w = wanted(body.optJSONArray("payment"));
        consumeCloud(acc, w);
        long total = 0;
        int count = 0;
        for (Map.Entry<Long, Integer> e : w.entrySet()) {
            total += e.getKey() * e.getValue();
            count += e.getValue();
        }
        String code = digits(6);
        LocalDateTime until = LocalDateTime.now().plusMinutes(settings().optInt("pos_code_minutes", 30));
        String meal = mealType(body);
        addTransaction(acc, "payment", "Pagamento POS con codice " + code + (meal.isEmpty() ? "" : " (" + meal + ")"), total, "cloud", false,
                count, w.size() == 1 ? w.keySet().iterator().next() : 0, null, "", "pos", code);
        return obj("status", "OK", "code", code, "pnr_code", code, "expiry_date", until.format(DAY),
                "expiry_time", until.format(DateTimeFormatter.ofPattern("HH:mm")), "amount", money(total), "quantity", String.valueOf(count),
                "instructions", "Comunica il codice all'esercente al momento del pagamento: l'importo di " + euro(total)
                        + " sarà addebitato sui tuoi buoni. Il codice si può usare una sola volta.",
                "description", "Codice di pagamento generato");
    }

    /** Paper vouchers (codes in "vouchers", "|"-joined) become online vouchers of the account. */
    JSONObject convertVouchers(String userUuid, JSONObject body) {
        List<String> codes = new ArrayList<>();
        for (String c : body.optString("vouchers").split("\\|")) if (!c.trim().isEmpty() && !codes.contains(c.trim())) codes.add(c.trim());
        if (codes.isEmpty()) throw error(400, "Nessun buono da convertire");
        String accUuid = body.optString("user_account.uuid");
        JSONObject acc = accUuid.isEmpty() ? defaultAccount(userUuid) : account(userUuid, accUuid);
        if (acc == null || "H".equals(acc.optString("account_type"))) throw error(400, "Nessun prodotto su cui convertire i buoni");
        List<JSONObject> found = new ArrayList<>();
        for (String code : codes) {
            JSONObject pv = null;
            for (JSONObject p : objects(root.optJSONArray("paper_vouchers"))) if (p.optString("code").equalsIgnoreCase(code)) pv = p;
            if (pv == null) throw error(404, "Buono non riconosciuto: " + code);
            if (pv.optBoolean("converted")) throw error(409, "Il buono " + code + " è già stato convertito");
            found.add(pv);
        }
        JSONArray online = acc.optJSONArray("online");
        if (online == null) online = array(acc, "online");
        long total = 0;
        for (JSONObject pv : found) {
            put(pv, "converted", true);
            long amount = cents(pv.optString("amount"));
            total += amount;
            JSONObject slot = null;
            for (JSONObject o : objects(online)) if (cents(o.optString("amount")) == amount) slot = o;
            if (slot == null) online.put(slot = obj("amount", money(amount), "quantity", "0"));
            put(slot, "quantity", String.valueOf(integer(slot.optString("quantity")) + 1));
            String brand = pv.optString("voucher_brand_code");
            for (JSONObject b : objects(root.optJSONArray("voucher_brands")))
                if (b.optString("voucher_brand_code").equals(brand)) brand = b.optString("voucher_brand_description");
            addTransaction(acc, "conversion", "Conversione buono cartaceo " + brand + " " + pv.optString("code"), amount, "online", true, 1, amount, null, "", "conversion", "");
        }
        int n = found.size();
        return obj("status", "OK", "description", (n == 1 ? "1 buono convertito" : n + " buoni convertiti") + " in buoni online per " + euro(total),
                "quantity", String.valueOf(n), "amount", money(total));
    }

    // ---------------------------------------------------------------- venues and lookups

    JSONArray venues(String key, Map<String, String> q) {
        String name = q.getOrDefault("search_tags", "").replace("*", "").trim().toLowerCase(Locale.ROOT);
        Set<String> types = codes(q.get("type")), cats = codes(q.get("categories")), menus = codes(q.get("according_menu"));
        double lat = 0, lon = 0;
        try {
            lat = Double.parseDouble(q.getOrDefault("location.latitude", "0"));
            lon = Double.parseDouble(q.getOrDefault("location.longitude", "0"));
        } catch (NumberFormatException ignored) {
        }
        double radius = settings().optDouble("venue_radius_km", 50);
        Map<JSONObject, Double> distance = new HashMap<>();
        List<JSONObject> l = new ArrayList<>();
        next:
        for (JSONObject v : venueList(key)) {
            if (!name.isEmpty() && !v.optString("name").toLowerCase(Locale.ROOT).contains(name)) continue;
            if (!types.isEmpty() && !types.contains(v.optString("type"))) continue;
            Set<String> vc = codes(v.optString("categories"));
            if ("cadhoc_shops".equals(key)) vc.add(v.optString("type"));
            if (!cats.isEmpty() && Collections.disjoint(cats, vc)) continue;
            Set<String> vm = new HashSet<>();
            for (int i = 0; v.optJSONArray("according_menu") != null && i < v.optJSONArray("according_menu").length(); i++)
                vm.add(v.optJSONArray("according_menu").optString(i));
            if (!menus.isEmpty() && Collections.disjoint(menus, vm)) continue;
            for (Map.Entry<String, String> e : q.entrySet()) {
                if (e.getKey().startsWith("accept_") && "1".equals(e.getValue()) && !"1".equals(v.optString(e.getKey()))) continue next;
                if (!"ENABLED".equals(e.getValue())) continue;
                JSONObject holder = e.getKey().startsWith("payment_mode.") ? v.optJSONObject("payment_mode") : v.optJSONObject("services");
                String k = e.getKey().startsWith("payment_mode.") ? e.getKey().substring(13) : e.getKey();
                if (holder == null || !"ENABLED".equals(holder.optString(k))) continue next;
            }
            if (lat != 0 || lon != 0) {
                JSONObject loc = v.optJSONObject("location");
                double d = km(lat, lon, loc.optDouble("latitude", 0), loc.optDouble("longitude", 0));
                if (d > radius) continue;
                distance.put(v, d);
            }
            l.add(v);
        }
        if (!distance.isEmpty()) l.sort(Comparator.comparing(distance::get));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject v : l) out.add(publicVenue(v));
        return page(out, q);
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static JSONObject publicVenue(JSONObject v) {
        JSONObject c = copy(v);
        c.remove("reviews");
        c.remove("qrcode");
        if (v.optJSONArray("reviews") != null) put(c, "reviews_number", String.valueOf(v.optJSONArray("reviews").length()));
        return c;
    }

    JSONArray venueDetail(String uuid) {
        return new JSONArray().put(publicVenue(venue(uuid)));
    }

    JSONArray reviews(String uuid) {
        JSONArray r = venue(uuid).optJSONArray("reviews");
        return r != null ? r : new JSONArray();
    }

    JSONArray venueMenus(String uuid) {
        JSONArray codes = venue(uuid).optJSONArray("according_menu");
        Set<String> set = new HashSet<>();
        for (int i = 0; codes != null && i < codes.length(); i++) set.add(codes.optString(i));
        JSONArray out = new JSONArray();
        for (JSONObject m : objects(root.optJSONObject("lookups").optJSONArray("according_menu"))) if (set.contains(m.optString("code"))) out.put(m);
        return out;
    }

    JSONArray lookup(String name, Map<String, String> q) {
        JSONArray a = "voucher_brands".equals(name) ? root.optJSONArray("voucher_brands") : root.optJSONObject("lookups").optJSONArray(name);
        if (a == null) throw error(404, "Lista non trovata: " + name);
        return page(objects(a), q);
    }

    JSONObject itemsPage(String key) {
        return obj("status", "success", "response", obj("items", root.optJSONArray(key)));
    }

    JSONArray giftcardPartners() {
        return root.optJSONArray("giftcard_partners");
    }

    JSONObject giftPartner(String uuid) {
        for (JSONObject p : objects(giftcardPartners())) if (p.optString("uuid").equals(uuid)) return p;
        throw error(404, "Partner non trovato");
    }

    // ---------------------------------------------------------------- CadHoc: vouchers, wallet, barcodes

    JSONObject cadhoc(String userUuid) {
        JSONObject h = accountOfType(userUuid, "H");
        if (h == null) throw error(404, "Il servizio CadHoc non è attivo");
        return h;
    }

    static boolean spendable(JSONObject v) {
        return "available".equals(v.optString("status")) && valid(v.optString("expiry_date"));
    }

    static long walletLeft(JSONObject w) {
        return cents(w.optString("amount")) - cents(w.optString("used"));
    }

    static List<JSONObject> liveWallet(JSONObject h) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject w : objects(h.optJSONArray("wallet_recharges"))) if (valid(w.optString("expiry_date")) && walletLeft(w) > 0) l.add(w);
        l.sort(Comparator.comparing(w -> w.optString("expiry_date")));
        return l;
    }

    JSONArray cadhocBalance(String userUuid) {
        JSONObject h = accountOfType(userUuid, "H");
        JSONArray out = new JSONArray();
        // no "cadhoc" entry for a CadHoc account that never held vouchers or wallet money
        if (h == null || objects(h.optJSONArray("vouchers")).isEmpty() && objects(h.optJSONArray("wallet_recharges")).isEmpty()) return out;
        TreeMap<Long, Integer> byAmount = new TreeMap<>();
        Map<String, Integer> expiryGroups = new LinkedHashMap<>();
        List<JSONObject> vouchers = objects(h.optJSONArray("vouchers"));
        vouchers.sort(Comparator.comparing(v -> v.optString("expiry_date")));
        for (JSONObject v : vouchers) {
            if (!spendable(v)) continue;
            long c = cents(v.optString("amount"));
            byAmount.merge(c, 1, Integer::sum);
            expiryGroups.merge(money(c) + "|" + v.optString("expiry_date") + "|" + v.optString("product"), 1, Integer::sum);
        }
        JSONArray expiry = new JSONArray();
        for (Map.Entry<String, Integer> e : expiryGroups.entrySet()) {
            String[] k = e.getKey().split("\\|", -1);
            expiry.put(obj("amount", k[0], "quantity", String.valueOf(e.getValue()), "expiry_date", k[1], "product", k[2]));
        }
        long wallet = 0;
        JSONArray walletExpiry = new JSONArray();
        for (JSONObject w : liveWallet(h)) {
            wallet += walletLeft(w);
            walletExpiry.put(obj("amount", money(walletLeft(w)), "expiry_date", w.optString("expiry_date"), "product", w.optString("product")));
        }
        out.put(group("cadhoc", h.optBoolean("enable_premium"), byAmount, expiry, wallet, walletExpiry));
        return out;
    }

    JSONArray cadhocList(String userUuid) {
        List<JSONObject> vouchers = objects(cadhoc(userUuid).optJSONArray("vouchers"));
        vouchers.sort(Comparator.comparing(v -> v.optString("expiry_date")));
        JSONArray out = new JSONArray();
        for (JSONObject v : vouchers) {
            String status = v.optString("status");
            if ("available".equals(status) && !valid(v.optString("expiry_date"))) status = "expired";
            JSONObject voucher = obj("number", v.optString("number"), "block", v.optString("block"), "code", v.optString("code"),
                    "amount", v.optString("amount"), "product", v.optString("product"), "expiry_date", v.optString("expiry_date"),
                    "used", !"available".equals(v.optString("status")), "status", status, "datetime", v.optString("datetime"),
                    "used_datetime", v.optString("used_datetime"));
            JSONObject item = obj("voucher", voucher);
            if (v.optJSONObject("pos") != null) put(item, "pos", v.optJSONObject("pos"));
            if (v.optJSONObject("portal") != null) put(item, "portal", v.optJSONObject("portal"));
            out.put(item);
        }
        return out;
    }

    JSONArray walletRecharges(String userUuid) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject w : objects(cadhoc(userUuid).optJSONArray("wallet_recharges"))) {
            JSONObject c = copy(w);
            put(c, "available", money(walletLeft(w)));
            l.add(c);
        }
        l.sort((a, b) -> b.optString("expiry_date").compareTo(a.optString("expiry_date")));
        return toArray(l);
    }

    JSONArray cadhocMovements(String userUuid, Map<String, String> q) {
        JSONObject h = accountOfType(userUuid, "H");
        if (h == null) return new JSONArray();
        String from = q.getOrDefault("date_start", ""), to = q.getOrDefault("date_end", "");
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject m : objects(h.optJSONArray("movements"))) {
            String d = m.optString("date");
            if (!from.isEmpty() && d.compareTo(from) < 0 || !to.isEmpty() && d.compareTo(to) > 0) continue;
            JSONObject c = copy(m);
            if (c.isNull("pos")) c.remove("pos");
            if (c.isNull("portal")) c.remove("portal");
            l.add(c);
        }
        l.sort((a, b) -> b.optString("datetime").compareTo(a.optString("datetime")));
        return page(l, q);
    }

    void addMovement(JSONObject h, String type, long amount, JSONObject pos, JSONObject portal, String transaction) {
        String s = stamp();
        JSONObject m = obj("datetime", s, "date", s.substring(0, 8), "time", s.substring(9), "type", type, "amount", money(amount));
        if (pos != null) put(m, "pos", pos);
        if (portal != null) put(m, "portal", portal);
        if (transaction != null) put(m, "transaction_uuid", transaction);
        array(h, "movements").put(m);
    }

    JSONObject addCadhocVoucher(String userUuid, JSONObject body) {
        JSONObject h = cadhoc(userUuid);
        String serial = body.optString("voucher.code").trim();
        if (serial.isEmpty()) throw error(400, "Inserisci il numero di serie del buono");
        JSONObject s = null;
        for (JSONObject x : objects(root.optJSONArray("cadhoc_serials"))) if (x.optString("serial").equalsIgnoreCase(serial)) s = x;
        if (s == null) throw error(404, "Buono non riconosciuto: controlla il numero di serie");
        if (s.optBoolean("claimed")) throw error(409, "Il buono è già stato caricato");
        if (!valid(s.optString("expiry_date"))) throw error(400, "Il buono è scaduto");
        put(s, "claimed", true);
        JSONObject v = obj("number", s.optString("serial"), "block", "B" + digits(3), "code", "20" + digits(11), "secret_code", digits(4),
                "amount", s.optString("amount"), "product", s.optString("product"), "expiry_date", s.optString("expiry_date"),
                "status", "available", "datetime", stamp(), "used_datetime", "");
        array(h, "vouchers").put(v);
        long c = cents(s.optString("amount"));
        addMovement(h, "Caricamento buono", c, null, null, null);
        return obj("status", "OK", "description", "Buono da " + euro(c) + " caricato nel tuo credito CadHoc",
                "voucher", obj("number", v.optString("number"), "amount", v.optString("amount"), "expiry_date", v.optString("expiry_date"),
                        "product", v.optString("product")));
    }

    /** Picks spendable vouchers of the asked face values (earliest expiry first), only of allowed products. */
    List<JSONObject> pickVouchers(JSONObject h, JSONArray asked, Set<String> notAllowed) {
        List<JSONObject> free = new ArrayList<>();
        for (JSONObject v : objects(h.optJSONArray("vouchers")))
            if (spendable(v) && !notAllowed.contains(v.optString("product"))) free.add(v);
        free.sort(Comparator.comparing(v -> v.optString("expiry_date")));
        List<JSONObject> picked = new ArrayList<>();
        for (JSONObject a : objects(asked)) {
            long face = cents(a.opt("amount"));
            int need = integer(a.opt("quantity"));
            for (JSONObject v : free) {
                if (need <= 0) break;
                if (!picked.contains(v) && cents(v.optString("amount")) == face) {
                    picked.add(v);
                    need--;
                }
            }
            if (need > 0) throw error(400, notAllowed.isEmpty() ? "Buoni insufficienti da " + euro(face)
                    : "Buoni da " + euro(face) + " insufficienti o non utilizzabili per questo partner");
        }
        return picked;
    }

    /** Takes an amount off the live wallet recharges (earliest expiry first); returns {uuid, cents} parts. */
    JSONArray takeWallet(JSONObject h, long amount, Set<String> notAllowed) {
        JSONArray parts = new JSONArray();
        long left = amount, have = 0;
        List<JSONObject> live = new ArrayList<>();
        for (JSONObject w : liveWallet(h)) if (!notAllowed.contains(w.optString("product"))) {
            live.add(w);
            have += walletLeft(w);
        }
        if (have < amount) throw error(400, "Credito wallet insufficiente: disponibili " + euro(have));
        for (JSONObject w : live) {
            if (left <= 0) break;
            long take = Math.min(left, walletLeft(w));
            put(w, "used", money(cents(w.optString("used")) + take));
            parts.put(obj("uuid", w.optString("uuid"), "cents", take));
            left -= take;
        }
        return parts;
    }

    static long walletAsked(JSONArray wallet) {
        long c = 0;
        for (JSONObject w : objects(wallet)) c += cents(w.opt("amount"));
        return c;
    }

    JSONObject moveToWallet(String userUuid, JSONObject body) {
        JSONObject h = cadhoc(userUuid);
        JSONArray asked = body.optJSONArray("vouchers");
        List<JSONObject> picked;
        if (asked == null || asked.length() == 0) {
            picked = new ArrayList<>();
            for (JSONObject v : objects(h.optJSONArray("vouchers"))) if (spendable(v)) picked.add(v);
        } else picked = pickVouchers(h, asked, Collections.emptySet());
        if (picked.isEmpty()) throw error(400, "Non ci sono buoni da trasferire nel wallet");
        Map<String, List<JSONObject>> byProduct = new LinkedHashMap<>();
        for (JSONObject v : picked) byProduct.computeIfAbsent(v.optString("product"), k -> new ArrayList<>()).add(v);
        long total = 0;
        for (Map.Entry<String, List<JSONObject>> e : byProduct.entrySet()) {
            long sum = 0;
            String expiry = null;
            for (JSONObject v : e.getValue()) {
                sum += cents(v.optString("amount"));
                if (expiry == null || v.optString("expiry_date").compareTo(expiry) < 0) expiry = v.optString("expiry_date");
                put(v, "status", "wallet");
                put(v, "used_datetime", stamp());
            }
            array(h, "wallet_recharges").put(obj("uuid", id(), "code", "WAL-" + digits(4), "expiry_date", expiry,
                    "description", "Wallet da buoni CadHoc", "product", e.getKey(), "amount", money(sum), "used", "0.00"));
            total += sum;
        }
        addMovement(h, "Trasferimento buoni nel wallet", total, null, null, null);
        long wallet = 0;
        for (JSONObject w : liveWallet(h)) wallet += walletLeft(w);
        return obj("status", "OK", "description", "Hai trasferito " + picked.size() + (picked.size() == 1 ? " buono" : " buoni")
                + " nel wallet per un totale di " + euro(total), "moved", picked.size(), "amount", money(total), "wallet", wallet / 100.0);
    }

    static JSONObject barcode(String code, String block, String number, String secret, String amount, String expiry) {
        return obj("code", code, "block", block, "number", number, "secret_code", secret, "amount", amount,
                "expiry_date", expiry, "barcode_type", "CODE128");
    }

    /** Pay at a CadHoc shop: vouchers and wallet credit become barcodes; answers the object (or, for the old array body, the array). */
    Object payBarcode(String userUuid, JSONObject body) {
        JSONObject h = cadhoc(userUuid);
        JSONObject pay = body.optJSONObject("payment");
        JSONArray askedVouchers = pay == null ? null : pay.optJSONArray("vouchers");
        long walletCents = pay == null ? 0 : walletAsked(pay.optJSONArray("wallet"));
        List<JSONObject> picked = pickVouchers(h, askedVouchers, Collections.emptySet());
        if (picked.isEmpty() && walletCents <= 0) throw error(400, "Seleziona almeno un buono o un importo del wallet");
        String tx = id();
        JSONArray wallet = walletCents > 0 ? takeWallet(h, walletCents, Collections.emptySet()) : new JSONArray();
        JSONArray codes = new JSONArray(), numbers = new JSONArray();
        long total = walletCents;
        for (JSONObject v : picked) {
            put(v, "status", "used");
            put(v, "used_datetime", stamp());
            put(v, "transaction_uuid", tx);
            numbers.put(v.optString("number"));
            total += cents(v.optString("amount"));
            codes.put(barcode(v.optString("code"), v.optString("block"), v.optString("number"), v.optString("secret_code"),
                    v.optString("amount"), v.optString("expiry_date")));
        }
        if (walletCents > 0)
            codes.put(barcode("29" + digits(11), "W", "W" + digits(7), digits(4), money(walletCents), today()));
        array(h, "payments").put(obj("transaction_uuid", tx, "vouchers", numbers, "wallet", wallet, "amount", money(total), "datetime", stamp()));
        addMovement(h, "Pagamento con barcode", -total, null, null, tx);
        return obj("status", "OK", "transaction.uuid", tx, "vouchers", codes, "amount", money(total),
                "description", "Mostra i codici alla cassa: totale " + euro(total));
    }

    JSONObject deleteBarcode(String userUuid, JSONObject body) {
        JSONObject h = cadhoc(userUuid);
        String tx = body.optString("transaction.uuid");
        JSONObject payment = null;
        for (JSONObject p : objects(h.optJSONArray("payments"))) if (p.optString("transaction_uuid").equals(tx)) payment = p;
        if (payment == null) throw error(404, "Pagamento non trovato");
        for (JSONObject v : objects(h.optJSONArray("vouchers")))
            if (tx.equals(v.optString("transaction_uuid"))) {
                put(v, "status", "available");
                put(v, "used_datetime", "");
                v.remove("transaction_uuid");
            }
        for (JSONObject part : objects(payment.optJSONArray("wallet")))
            for (JSONObject w : objects(h.optJSONArray("wallet_recharges")))
                if (w.optString("uuid").equals(part.optString("uuid"))) put(w, "used", money(cents(w.optString("used")) - part.optLong("cents")));
        for (JSONObject m : objects(h.optJSONArray("movements"))) if (tx.equals(m.optString("transaction_uuid"))) remove(h.optJSONArray("movements"), m);
        remove(h.optJSONArray("payments"), payment);
        return ok("Pagamento annullato: i buoni e il credito wallet sono di nuovo disponibili");
    }

    // ---------------------------------------------------------------- gift cards

    JSONObject purchaseGift(String userUuid, JSONObject body) {
        JSONObject h = cadhoc(userUuid);
        JSONObject partner = giftPartner(body.optString("partner.uuid"));
        if (partner.optBoolean("stand_by")) throw error(400, "Il partner non è al momento disponibile");
        Set<String> notAllowed = new HashSet<>();
        JSONArray na = partner.optJSONArray("products_not_allowed");
        for (int i = 0; na != null && i < na.length(); i++) notAllowed.add(na.optString(i));
        JSONObject pay = body.optJSONObject("payment");
        JSONArray askedVouchers = pay == null ? null : pay.optJSONArray("vouchers");
        long walletCents = pay == null ? 0 : walletAsked(pay.optJSONArray("wallet"));
        List<JSONObject> rowsAsked = new ArrayList<>();
        long purchase = 0;
        for (JSONObject p : objects(body.optJSONArray("purchase"))) {
            int q = integer(p.opt("quantity"));
            for (int i = 0; i < q; i++) rowsAsked.add(p);
            purchase += cents(p.opt("amount")) * q;
        }
        if (rowsAsked.isEmpty() || purchase <= 0) throw error(400, "Seleziona almeno una gift card");
        int max = integer(partner.optString("max_giftcard", "0"));
        if (max > 0 && rowsAsked.size() > max) throw error(400, "Puoi acquistare al massimo " + max + " gift card per ordine");
        List<JSONObject> picked = pickVouchers(h, askedVouchers, notAllowed);
        long paid = walletCents;
        for (JSONObject v : picked) paid += cents(v.optString("amount"));
        if (paid < purchase) throw error(400, "Credito insufficiente: selezionati " + euro(paid) + " su " + euro(purchase));
        if (walletCents > 0) takeWallet(h, walletCents, notAllowed);
        String orderId = String.valueOf(settings().optInt("next_order_id", 1000));
        put(settings(), "next_order_id", settings().optInt("next_order_id", 1000) + 1);
        String orderUuid = id();
        JSONObject portal = obj("order_uuid", orderUuid, "order_description", "Ordine n. " + orderId,
                "partner_description", partner.optString("short_description"), "download_receipt", true, "download_receipt_cancellation", false);
        for (JSONObject v : picked) {
            put(v, "status", "used");
            put(v, "used_datetime", stamp());
            put(v, "portal", obj("order_description", "Ordine n. " + orderId));
        }
        String s = stamp();
        JSONArray rows = new JSONArray();
        int n = 0;
        for (JSONObject r : rowsAsked) {
            n++;
            String code = "pdf".equals(partner.optString("type")) ? base + "giftcards/card/" + orderUuid + "_" + n + ".pdf"
                    : "url".equals(partner.optString("type")) ? base + "pages/giftcard/" + orderUuid + "_" + n
                    : "GC" + partner.optString("position") + "-" + digits(4) + "-" + digits(4);
            rows.put(obj("order_row", String.valueOf(n), "gc_amount", money(cents(r.opt("amount"))), "gc_code", code,
                    "gc_expiration_date", LocalDate.now().plusYears(1).format(DAY), "gc_used", "0"));
        }
        array(h, "orders").put(obj("order_id", orderId, "order_uuid", orderUuid, "order_date", s.substring(0, 8), "order_time", s.substring(9),
                "partner_uuid", partner.optString("uuid"), "cancelled", false, "rows", rows, "paid", money(paid)));
        addMovement(h, "Acquisto Gift Card", -paid, null, portal, null);
        return obj("status", "OK", "order_id", orderId, "order_uuid", orderUuid,
                "description", "Acquisto completato: ordine n. " + orderId + ", " + rowsAsked.size() + " gift card "
                        + partner.optString("short_description") + " per " + euro(purchase) + ". Le trovi nella sezione Utilizza.");
    }

    JSONObject partnerRef(String uuid) {
        JSONObject p = giftPartner(uuid);
        return obj("uuid", p.optString("uuid"), "short_description", p.optString("short_description"), "logo", p.optString("logo"));
    }

    List<JSONObject> orders(String userUuid) {
        JSONObject h = accountOfType(userUuid, "H");
        return h == null ? new ArrayList<>() : objects(h.optJSONArray("orders"));
    }

    JSONObject order(String userUuid, String orderUuid) {
        for (JSONObject o : orders(userUuid)) if (o.optString("order_uuid").equals(orderUuid)) return o;
        throw error(404, "Ordine non trovato");
    }

    static void sortBy(List<JSONObject> l, Map<String, String> q, String... keys) {
        Comparator<JSONObject> c = Comparator.comparing(o -> {
            StringBuilder sb = new StringBuilder();
            for (String k : keys) sb.append(String.format("%12s", o.optString(k)));
            return sb.toString();
        });
        l.sort(q.getOrDefault("desc", "").isEmpty() ? c : c.reversed());
    }

    JSONArray giftPartnersBought(String userUuid, Map<String, String> q) {
        String y = q.getOrDefault("year", "");
        List<JSONObject> l = new ArrayList<>(orders(userUuid));
        l.sort((a, b) -> b.optString("order_date").compareTo(a.optString("order_date")));
        Set<String> seen = new HashSet<>();
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : l)
            if (!o.optBoolean("cancelled") && (y.isEmpty() || o.optString("order_date").startsWith(y)) && seen.add(o.optString("partner_uuid")))
                out.add(partnerRef(o.optString("partner_uuid")));
        return page(out, q);
    }

    JSONArray giftOrders(String userUuid, Map<String, String> q) {
        String y = q.getOrDefault("order_year", "");
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject o : orders(userUuid)) {
            if (o.optBoolean("cancelled") || !y.isEmpty() && !o.optString("order_date").startsWith(y)) continue;
            long total = 0;
            for (JSONObject r : objects(o.optJSONArray("rows"))) total += cents(r.optString("gc_amount"));
            l.add(obj("order_id", o.optString("order_id"), "order_uuid", o.optString("order_uuid"), "order_date", o.optString("order_date"),
                    "order_time", o.optString("order_time"), "order_total_amount", money(total),
                    "order_total_quantity", String.valueOf(o.optJSONArray("rows").length()), "partner", partnerRef(o.optString("partner_uuid"))));
        }
        sortBy(l, q, "order_date", "order_time", "order_id");
        return page(l, q);
    }

    /** Gift cards (order rows) by order_uuid, or by order_year / partner.uuid. */
    JSONArray giftRows(String userUuid, Map<String, String> q) {
        String orderUuid = q.getOrDefault("order_uuid", ""), partner = q.getOrDefault("partner.uuid", ""), y = q.getOrDefault("order_year", "");
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject o : orders(userUuid)) {
            if (!orderUuid.isEmpty() ? !orderUuid.equals(o.optString("order_uuid")) : o.optBoolean("cancelled")) continue;
            if (!partner.isEmpty() && !partner.equals(o.optString("partner_uuid"))) continue;
            if (!y.isEmpty() && !o.optString("order_date").startsWith(y)) continue;
            for (JSONObject r : objects(o.optJSONArray("rows"))) {
                JSONObject c = copy(r);
                for (String k : new String[]{"order_id", "order_uuid", "order_date", "order_time"}) put(c, k, o.optString(k));
                put(c, "partner", partnerRef(o.optString("partner_uuid")));
                l.add(c);
            }
        }
        sortBy(l, q, "order_date", "order_time", "order_id", "order_row");
        // the app asks for gift cards by page only and takes 20 rows as a full page
        return page(l, q, 20);
    }

    JSONObject useGift(String userUuid, JSONObject body) {
        JSONObject o = order(userUuid, body.optString("order_uuid"));
        String op = body.optString("operation");
        if (!"used".equals(op) && !"not-used".equals(op)) throw error(400, "Operazione non valida");
        for (JSONObject r : objects(o.optJSONArray("rows")))
            if (r.optString("order_row").equals(body.optString("order_row"))) {
                put(r, "gc_used", "used".equals(op) ? "1" : "0");
                return ok("used".equals(op) ? "Gift card segnata come utilizzata" : "Gift card segnata come non utilizzata");
            }
        throw error(404, "Gift card non trovata");
    }

    JSONObject giftRow(JSONObject order, String row) {
        for (JSONObject r : objects(order.optJSONArray("rows"))) if (r.optString("order_row").equals(row)) return r;
        throw error(404, "Gift card non trovata");
    }

    JSONObject giftPdf(String userUuid, String orderUuid, String row) {
        JSONObject o = order(userUuid, orderUuid), r = giftRow(o, row);
        JSONObject p = giftPartner(o.optString("partner_uuid"));
        byte[] pdf = pdf("Gift card " + p.optString("short_description"), "Ordine n. " + o.optString("order_id") + " - riga " + row,
                "Importo: " + euro(cents(r.optString("gc_amount"))), "Codice: " + r.optString("gc_code"), "Scadenza: " + show(r.optString("gc_expiration_date")));
        return obj("base64", Base64.getEncoder().encodeToString(pdf), "file_name", "giftcard_" + o.optString("order_id") + "_" + row + ".pdf");
    }

    JSONObject receipt(String userUuid, String orderUuid, boolean cancellation) {
        JSONObject o = order(userUuid, orderUuid);
        if (cancellation && !o.optBoolean("cancelled")) throw error(404, "Nessuna ricevuta di annullamento per questo ordine");
        JSONObject p = giftPartner(o.optString("partner_uuid"));
        long total = 0;
        for (JSONObject r : objects(o.optJSONArray("rows"))) total += cents(r.optString("gc_amount"));
        byte[] pdf = pdf(cancellation ? "Ricevuta di annullamento" : "Ricevuta di acquisto", "Ordine n. " + o.optString("order_id")
                        + " del " + show(o.optString("order_date")), "Partner: " + p.optString("short_description"),
                "Gift card: " + o.optJSONArray("rows").length(), "Totale: " + euro(total));
        return obj("base64", Base64.getEncoder().encodeToString(pdf),
                "file_name", (cancellation ? "annullamento_ordine_" : "ricevuta_ordine_") + o.optString("order_id") + ".pdf");
    }

    /** The gift card file behind a "pdf" partner's gc_code URL ("<order_uuid>_<row>"). */
    byte[] giftCardFile(String name) {
        for (JSONObject u : users())
            for (JSONObject o : orders(u.optString("uuid")))
                if (name.startsWith(o.optString("order_uuid") + "_")) {
                    JSONObject r = giftRow(o, name.substring(o.optString("order_uuid").length() + 1));
                    return pdf("Gift card " + giftPartner(o.optString("partner_uuid")).optString("short_description"),
                            "Importo: " + euro(cents(r.optString("gc_amount"))), "Ordine n. " + o.optString("order_id"));
                }
        throw error(404, "Gift card non trovata");
    }

    // ---------------------------------------------------------------- files

    /** A one-page PDF with the given lines (Helvetica, Latin-1). */
    static byte[] pdf(String... lines) {
        StringBuilder text = new StringBuilder("BT /F1 16 Tf 50 790 Td");
        for (int i = 0; i < lines.length; i++) {
            String l = lines[i].replace("€", "EUR").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
            text.append(i == 0 ? " (" : " 0 -24 Td (").append(l).append(") Tj");
            if (i == 0) text.append(" /F1 12 Tf");
        }
        text.append(" ET");
        String content = text.toString();
        String[] objs = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            offsets[i] = sb.toString().getBytes(StandardCharsets.ISO_8859_1).length;
            sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = sb.toString().getBytes(StandardCharsets.ISO_8859_1).length;
        sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) sb.append(String.format(Locale.ROOT, "%010d 00000 n \n", o));
        sb.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
