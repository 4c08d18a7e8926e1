/*
 * Turns server policy groups into local-authorization rules and uses them to fetch tokens over
 * HTTP, for use as request header values. parse reads each ANDROID policy group. It sets the
 * screenshot flag from the screenshot switch policy, and it Base64-decodes and JSON-parses
 * AUTH-LOCAL-REST rules into the instance's rule list. fetchTokens and fetchOneToken(String) only
 * read that list, so parse must run first; until then they return an empty map or null. A fetch
 * turns an interface's request JSON into a Request, checks its method and path, sends it, and
 * returns the response body Base64-encoded.
 */
package com.huawei.ahdp.utils;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.huawei.ahdp.wi.cs.GetPolicyInfosRsp;
import com.huawei.ahdp.wi.cs.PolicyModel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class LocalAuth {
    private static final String TAG = "LocalAuth";
    private static final int MAX_CONTENT_LEN = 8192;

    public static final String ID_HEADER = "id_local_auth_header";

    /**
     * One startup action of a rule: it points at an interface by id, and it gives the header key
     * under which fetchTokens stores that interface's token. Only the event value "call" starts a
     * fetch.
     */
    public static class Init {
        static public final String EVENT_CALL = "call";
        public String event;
        public String interface_id;
        public String header_key;

        public void setEvent(String event) {
            this.event = event;
        }

        public void setHeader_key(String header_key) {
            this.header_key = header_key;
        }

        public void setInterface_id(String interface_id) {
            this.interface_id = interface_id;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{ ");
            sb.append("interface_id: \"").append(interface_id).append("\", ");
            sb.append("header_key: \"").append(header_key).append("\", ");
            sb.append("event: \"").append(event).append("\" ");
            sb.append("}");
            return sb.toString();
        }
    }

    /**
     * Name/value pair used for both headers and query parameters; genKeyVal drops pairs whose key
     * or value is null or empty.
     */
    public static class Kv {
        public String key;
        public String value;

        public void setKey(String key) {
            this.key = key;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * The request field holds JSON text that fetchOneToken(Interface) parses into a Request.
     */
    public static class Interface {
        public String id;
        public String name;
        public String request;
        public String response;

        public void setId(String id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setRequest(String request) {
            this.request = request;
        }

        public void setResponse(String response) {
            this.response = response;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{ ");
            sb.append("id: \"").append(id).append("\", ");;
            sb.append("name: \"").append(name).append("\", ");;
            sb.append("request: \"").append(request).append("\", ");;
            sb.append("response: \"").append(response).append("\"");;
            sb.append(" }");
            return sb.toString();
        }
    }

    public static class Request {
        public String url;
        public String method;
        public String body;
        public ArrayList<Kv> headers;
        public ArrayList<Kv> params;

        /**
         * Copies the pairs into a HashMap, so a later duplicate key overwrites an earlier one, and
         * a null list gives an empty map. Iteration order follows the HashMap, not the list, so
         * built query strings and headers come out in no fixed order.
         */
        private Map<String, String> genKeyVal(ArrayList<Kv> pairs) {
            HashMap<String, String> ret = new HashMap<String, String>();

            if (pairs != null) {
                for (Kv pair : pairs) {
                    if (!TextUtils.isEmpty(pair.key) && !TextUtils.isEmpty(pair.value)) {
                        ret.put(pair.key, pair.value);
                    }
                }
            }

            return ret;
        }

        public Map<String, String> genHeaders() {
            return genKeyVal(headers);
        }

        public Map<String, String> genParams() {
            return genKeyVal(params);
        }

        public boolean sanityCheck() {
            if (!"POST".equals(method) && !"GET".equals(method)) {
                Log.v(TAG, "Request sanity check: Only POST and GET method supported: " + method);
                return false;
            }
            if (TextUtils.isEmpty(url)) {
                return false;
            }
            String path = Uri.parse(url).getPath();
            for (String allowed : REQ_WHITE_LIST) {
                if (allowed.equals(path)) {
                    return true;
                }
            }
            Log.w(TAG, "Requested path not in white list: " + path);
            return false;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setMethod(String method) {
            this.method = method;
        }

        public void setBody(String body) {
            this.body = body;
        }

        public void setHeaders(ArrayList<Kv> headers) {
            this.headers = headers;
        }

        public void setParams(ArrayList<Kv> params) {
            this.params = params;
        }
    }

    public static class Rule {
        ArrayList<Init> inits;
        ArrayList<Interface> interfaces;

        /**
         * Linear search in which the first interface with an equal id wins; returns null for an
         * empty id, a null list, or no match.
         */
        public Interface getInterfaceById(String interfaceId) {
            if (TextUtils.isEmpty(interfaceId) || interfaces == null) {
                return null;
            }

            for (Interface inter : interfaces) {
                if (interfaceId.equals(inter.id)) {
                    return inter;
                }
            }

            return null;
        }

        public ArrayList<Init> getInits() {
            return inits;
        }

        public ArrayList<Interface> getInterfaces() {
            return interfaces;
        }

        public void setInits(ArrayList<Init> inits) {
            this.inits = inits;
        }

        public void setInterfaces(ArrayList<Interface> interfaces) {
            this.interfaces = interfaces;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            if (inits != null) {
                sb.append("inits : [\n");
                for (Init obj : inits) {
                    sb.append("\t").append(obj).append("\n");
                }
                sb.append("]\n");
            }

            if (interfaces != null) {
                sb.append("interfaces : [\n");
                for (Interface obj : interfaces) {
                    sb.append("\t").append(obj).append("\n");
                }
                sb.append("]\n");
            }

            return sb.toString();
        }
    }

    /**
     * Top-level shape of the decoded AUTH-LOCAL-REST JSON, whose contents field carries the rule
     * list.
     */
    public static class Content {
        ArrayList<Rule> contents;

        public ArrayList<Rule> getRules() {
            return contents;
        }

        public void setContents(ArrayList<Rule> contents) {
            this.contents = contents;
        }
    }

    /**
     * Each successful parse appends to this list and nothing here clears it, so parsing the same
     * response twice holds every rule twice.
     */
    private ArrayList<Rule> mRuleList = new ArrayList<Rule>();

    /**
     * Turns true only when a screenshot switch policy says "ON"; nothing here sets it back to
     * false.
     */
    private boolean screenshotFlag = false;
    public boolean GetScreenshotFlag(){
        return screenshotFlag;
    }

    /**
     * Allowed URL paths, compared exactly against Uri.getPath, which excludes the query string.
     */
    private static final String REQ_WHITE_LIST[] = {
            "/certificates",
            "/fingerprint",
            "/token"
    };

    /**
     * Logs every rule through its toString at verbose level, one rule per line.
     */
    public void dumpRules() {
        ArrayList<Rule> rules = mRuleList;

        StringBuilder sb = new StringBuilder();
        if (rules != null) {
            sb.append("[\n");
            for (LocalAuth.Rule rule : rules) {
                sb.append("\t{").append(rule).append("}")
                        .append("\n");
            }
            sb.append("]\n");
        }

        Log.v(TAG, "DUMP: " + sb);
    }

    /**
     * Returns the Base64 of the response body, or null when parsing, the sanity check, URL
     * building, connecting, a non-accepted status, or reading fails.
     */
    public String fetchOneToken(Interface token_interface){
        Request request = null;

        try {
            // A JSONException here ends the fetch with null.
            request = JsonHelper.parseObject(token_interface.request, Request.class);
        } catch (org.json.JSONException e) {
            Log.e(TAG, "Exception: " + e.getMessage());
            Log.w(TAG, "Fetch token: Failed to parse request");
            return null;
        }

        if (!request.sanityCheck()) {
            return null;
        }

        URL url = null;
        try {
            // Puts "?" before the first parameter and "&" before each later one; params {a:1, b:2}
            // give url + "?a=1&b=2" or url + "?b=2&a=1", and keys and values are appended as
            // given.
            StringBuilder sb = new StringBuilder(request.url);
            Map<String, String> params = request.genParams();
            boolean firstPath = false;
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (!firstPath) {
                    sb.append("?");
                    firstPath = true;
                } else {
                    sb.append("&");
                }

                sb.append(e.getKey() + "=" + e.getValue());
            }

            url = new URL(sb.toString());
        } catch (MalformedURLException e) {
            Log.e(TAG, "Exception: " + e.getMessage());
            return null;
        }

        HttpURLConnection conn = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;

        String outstr = null;

        try {
            conn = (HttpURLConnection) url.openConnection();
            // sanityCheck has already limited method to POST or GET, so anything other than POST
            // here is GET.
            if ("POST".equals(request.method)) {
                conn.setRequestMethod("POST");
            } else {
                conn.setRequestMethod("GET");
            }
            // 20-second limits for connecting and for each read, given in milliseconds.
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);

            // Only POST enables output, which getOutputStream below requires.
            if ("POST".equals(request.method)) {
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
            }

            Map<String, String> headers = request.genHeaders();
            Set<Map.Entry<String, String>> keyValuePairs = headers.entrySet();
            for (Map.Entry<String, String> e : keyValuePairs) {
                conn.setRequestProperty(e.getKey(), e.getValue());
            }
            // Set after the rule's headers, so it overrides any Accept-Encoding the rule gave, and
            // it asks the server for an uncompressed body.
            conn.setRequestProperty("Accept-Encoding", "identity");

            // A body is sent only for POST with a non-empty body; a write failure is logged and
            // the request still goes on to read the status.
            if ("POST".equals(request.method) && !TextUtils.isEmpty(request.body)) {
                OutputStream os = conn.getOutputStream();
                try {
                    os.write(request.body.getBytes(StandardCharsets.UTF_8));
                } catch (java.io.IOException e) {
                    Log.e(TAG, "Exception: " + e.getMessage());
                } finally {
                    try {
                        os.close();
                    } catch (java.io.IOException e) {
                        Log.w(TAG, "Fetch token: Failed to close output stream");
                        Log.e(TAG, "Exception: " + e.getMessage());
                    }
                }
            }

            // This call sends the request if it has not gone yet and blocks until the status line
            // arrives or the timeout passes.
            int responseCode = conn.getResponseCode();

            // Accepts status 200 through 300 inclusive; any other code ends the fetch with null.
            if (responseCode < 200 || responseCode > 300) {
                Log.w(TAG, "Fetch token: response code: " + responseCode);
                return null;
            }

            StringBuilder sb = new StringBuilder();
            inputStreamReader = new InputStreamReader(conn.getInputStream(),
                    StandardCharsets.UTF_8);
            reader = new BufferedReader(inputStreamReader);

            String tmpStr = null;
            // readLine strips line endings and each line then gets "\n", so a body "a\r\nb" is
            // stored as "a\nb\n".
            while ((tmpStr = reader.readLine()) != null) {
                sb.append(tmpStr).append("\n");
            }

            // NO_WRAP keeps the encoded token on one line so it can be used as a header value.
            outstr = android.util.Base64.encodeToString(sb.toString().getBytes(StandardCharsets.UTF_8),
                    Base64.NO_WRAP);

            if (outstr != null) {
                Log.w(TAG, "Obtain token len: " + sb.length() + ", B64 len: " + outstr.length());
            } else {
                Log.v(TAG, "Obtain token len: " + sb.length());
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
            Log.w(TAG, "Failed to fetch token: " + e);
            return null;
        } finally {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + e.getMessage());
                }
            }

            try {
                if (reader != null) {
                    reader.close();
                }
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
            } catch (java.io.IOException e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        }

        return outstr;
    }

    /**
     * For each rule, runs every "call" init whose interface exists and stores the token under the
     * init's header key. Failed fetches are left out, a repeated header key keeps the last token,
     * and each call makes fresh HTTP requests.
     */
    public HashMap<String, String> fetchTokens(){
        ArrayList<Rule> rules = mRuleList;

        HashMap<String, String> tokens = new HashMap<String, String>();
        for (Rule rule : rules) {
            ArrayList<Init> inits = rule.inits;
            if (inits == null) {
                continue;
            }

            for (Init init : inits) {
                Interface inter = rule.getInterfaceById(init.interface_id);
                if (inter == null) {
                    continue;
                }

                if (Init.EVENT_CALL.equals(init.event)) {
                    String token = fetchOneToken(inter);
                    if (token != null) {
                        tokens.put(init.header_key, token);
                    }
                }
            }
        }
        return tokens;
    }

    /**
     * Returns false for a null response, a null group list, or a JSON error in any rule. On such
     * an error the remaining groups are abandoned, but rules added before it stay. Other decode
     * failures skip only that group, and true is returned even when no rule was found.
     */
    public boolean parse(GetPolicyInfosRsp rsp) {
        if (rsp == null) {
          Log.w(TAG, "Failed to parse policy info: null obj");
          return false;
        }

        ArrayList<PolicyModel> policy_list = rsp.getPolicyGroups();
        if (policy_list == null) {
            Log.w(TAG, "Failed to parse policy info: empty policy");
            return false;
        }

        for (PolicyModel p : policy_list) {
            String apply = p.getApply();
            String type = p.getType();
            String rule = p.getRule();

            // Groups missing apply, type or rule are skipped.
            if (TextUtils.isEmpty(apply)
                    || TextUtils.isEmpty(type)
                    || TextUtils.isEmpty(rule)) {
                continue;
            }

            if(!"ANDROID".equals(apply)){
                continue;
            }

            // This case does not continue; it falls through to the type test below, which then
            // skips the group because its type differs.
            if("MOBILE_CLIENT_SCREENSHOT_SWITCH".equals(type)){
                Log.i(TAG, "MOBILE_CLIENT_SCREENSHOT_SWITCH: " + rule);
                if(rule.equals("ON"))
                    screenshotFlag = true;
            }

            if (!"AUTH-LOCAL-REST".equals(type)) {
                continue;
            }

            Log.v(TAG, "Obtain local authorization from server, collect rules: len: " + rule.length());

            try {
                // Invalid Base64 throws IllegalArgumentException, which the general catch logs
                // before moving to the next group.
                byte[] ruleb64 = Base64.decode(rule, Base64.DEFAULT);

                Content rules = JsonHelper.parseObject(new String(ruleb64, StandardCharsets.UTF_8), Content.class);
                ArrayList<LocalAuth.Rule> localAuthRule = rules.getRules();

                // A decoded document without a contents field adds nothing.
                if (localAuthRule != null) {
                    mRuleList.addAll(localAuthRule);
                }
            } catch (org.json.JSONException e) {
                Log.e(TAG, "Exception: " + e.getMessage());
                Log.w(TAG, "Failed to parse policy info: fetch rules");
                return false;
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
                Log.w(TAG, "Failed to decode policy: " + rule);
            }
        }

        return true;
    }

    /**
     * Searches rules in list order and fetches from the first interface with this id; returns null
     * if no rule has it or the fetch fails, without trying later rules.
     */
    public String fetchOneToken(String interface_id) {
        ArrayList<Rule> rules = mRuleList;
        for (Rule rule : rules) {
            Interface inter = rule.getInterfaceById(interface_id);
            if (inter != null) {
                return fetchOneToken(inter);
            }
        }
        return null;
    }
}
