/*
 * Test helper that boots the application once against a freshly dropped test database, then drives
 * it over HTTP. start() must run before dao() or any Client call, and later calls to start()
 * return early. Client keeps one session cookie across its requests, so login() followed by call()
 * acts as that user.
 */
package io.v.nutz;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.util.List;

import org.nutz.boot.AppContext;
import org.nutz.boot.NbApp;
import org.nutz.dao.Dao;
import org.nutz.json.Json;
import org.nutz.lang.util.NutMap;

/**
 * Starts the program once, on the test database union_reimbursement_test (made anew), and talks HTTP to it.
 */
public class TestApp {

    static final int PORT = 18080;
    static final String SIGN = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
    private static boolean started;

    static synchronized void start() throws Exception {
        if (started)
            return;
        // Connects with no database in the URL, so the drop works even when the test database does
        // not exist yet.
        try (var conn = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "")) {
            conn.createStatement().execute("DROP DATABASE IF EXISTS union_reimbursement_test");
        }
        // createDatabaseIfNotExist makes the driver recreate the just-dropped database when the
        // app first connects.
        System.setProperty("jdbc.url", "jdbc:mariadb://127.0.0.1:3306/union_reimbursement_test?createDatabaseIfNotExist=true");
        System.setProperty("server.port", "" + PORT);
        // The flag takes execute's result, and synchronized keeps concurrent tests from booting
        // twice.
        started = new NbApp(MainLauncher.class).setPrintProcDoc(false).execute();
    }

    static Dao dao() {
        return AppContext.getDefault().getIoc().get(Dao.class);
    }

    /** A browser of one user: keeps the session cookie, follows no redirect. */
    static class Client {
        String cookie = "";
        int status;
        String location;
        String contentType;

        static Client login(String loginname) throws Exception {
            Client client = new Client();
            client.request("/user/login", "username", loginname, "password", "123456");
            return client;
        }

        byte[] request(String path, String... params) throws Exception {
            HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path).openConnection();
            // Redirects are left unfollowed, so a 3xx status and its Location stay visible to
            // tests.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("Cookie", cookie);
            // params are name/value pairs; ("a","x y") becomes "a=x+y". With no params nothing is
            // written and the request stays a GET.
            if (params.length > 0) {
                StringBuilder body = new StringBuilder();
                for (int i = 0; i < params.length; i += 2)
                    body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
                conn.setDoOutput(true);
                conn.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            status = conn.getResponseCode();
            location = conn.getHeaderField("Location");
            contentType = conn.getContentType();
            // Only the sid cookie is kept, minus its attributes: "sid=abc; Path=/" stores
            // "sid=abc".
            for (String setCookie : conn.getHeaderFields().getOrDefault("Set-Cookie", List.of()))
                if (setCookie.startsWith("sid="))
                    cookie = setCookie.split(";")[0];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Statuses of 400 and up carry their body on the error stream, which may be null.
            try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                if (in != null)
                    in.transferTo(out);
            }
            return out.toByteArray();
        }

        /** An action's JSON answer. */
        NutMap call(String path, String... params) throws Exception {
            return Json.fromJson(NutMap.class, new String(request(path, params), StandardCharsets.UTF_8));
        }
    }
}
