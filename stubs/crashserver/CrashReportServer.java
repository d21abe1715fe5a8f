// Stand-in for the crash-report server behind http://www.crashreports.example/selfie_error_report.php,
// which ErrorLogger.sendReport posts to. A plain Java program (no Android classes): it accepts the
// report POST under any host and path, decrypts its data field and appends the plain report to a file.
// Point the app at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
package crashserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Receives the form fields to, version and data. The data is URL-safe Base64 of the report
 * encrypted with AES (ECB, PKCS5 padding) under the first 16 hex characters of
 * md5("email=" + to), the inverse of CryptoUtil.encrypt and encode.
 */
public class CrashReportServer {

    /**
     * Usage: CrashReportServer &lt;port&gt; [report file, default crash-reports.txt].
     */
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File reportFile = new File(args.length > 1 ? args[1] : "crash-reports.txt");
        start(port, reportFile);
        System.out.println("Crash report server on port " + port + ", reports go to "
                + reportFile.getAbsolutePath());
    }

    /**
     * Starts the server on the port; stop it with HttpServer.stop.
     */
    public static HttpServer start(int port, File reportFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", new ReportHandler(reportFile));
        server.start();
        return server;
    }

    /**
     * Decrypts one report: the key comes from the recipient address, as ErrorLogger derives it.
     */
    static String decryptReport(String to, String data) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] digest = md5.digest(("email=" + to).getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b & 0xff));
        }
        String key = hex.substring(0, 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
        byte[] plain = cipher.doFinal(Base64.getUrlDecoder().decode(data));
        return new String(plain, "UTF-8");
    }

    private static class ReportHandler implements HttpHandler {
        private final File reportFile;

        ReportHandler(File reportFile) {
            this.reportFile = reportFile;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            int status;
            String answer;
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                answer = "POST only";
            } else {
                Map<String, String> fields = parseForm(readBody(exchange.getRequestBody()));
                try {
                    String report = decryptReport(fields.get("to"), fields.get("data"));
                    appendReport(fields.get("version"), report);
                    System.out.println("Report received (version " + fields.get("version") + ")");
                    status = 200;
                    answer = "OK";
                } catch (Exception e) {
                    e.printStackTrace();
                    status = 400;
                    answer = "Bad report";
                }
            }
            byte[] body = answer.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }

        private synchronized void appendReport(String version, String report) throws IOException {
            Writer writer = new OutputStreamWriter(new FileOutputStream(reportFile, true), "UTF-8");
            try {
                writer.write("==== " + new Date() + " version " + version + "\n");
                writer.write(report);
                writer.write("\n\n");
            } finally {
                writer.close();
            }
        }

        private static String readBody(InputStream in) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                bytes.write(buf, 0, len);
            }
            in.close();
            return new String(bytes.toByteArray(), "UTF-8");
        }

        private static Map<String, String> parseForm(String body) throws IOException {
            Map<String, String> fields = new HashMap<String, String>();
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            return fields;
        }
    }
}
