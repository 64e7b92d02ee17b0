/*
 * Stand-in for the sign-in service (passport.studio.example, sso.gamesite.example).
 * GetValidataImgBySize answers a plain PNG of the asked size and a cookie naming a new session, whose
 * random code it prints (a test may ask codeFor); LoginXml checks validCode against the session of the
 * request's Cookie header (each code serves one try), then loginName and the LoginPassWord of the
 * POST's form body against stubs/accounts.txt, and answers the <root> XML that the app parses.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class SigninService {
    private static final String SESSION = "ValidCodeSession";
    private static final Map<String, String> codes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** The code of the session that a Cookie header (or a Set-Cookie value) names, or null. */
    public static String codeFor(String cookie) {
        String session = session(cookie);
        return session == null ? null : codes.get(session);
    }

    void captcha(HttpExchange exchange) throws IOException {
        Map<String, String> query = Stubs.query(exchange);
        String session = UUID.randomUUID().toString();
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(session, code);
        System.out.println("stubs: validCode " + code + " for session " + session);
        BufferedImage image = new BufferedImage(Integer.parseInt(query.getOrDefault("width", "62")),
                Integer.parseInt(query.getOrDefault("height", "33")), BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().add("Set-Cookie", SESSION + "=" + session + "; path=/");
        Stubs.send(exchange, 200, "image/png", png.toByteArray());
    }

    void login(HttpExchange exchange) throws IOException {
        Map<String, String> query = Stubs.query(exchange);
        String session = session(exchange.getRequestHeaders().getFirst("Cookie"));
        String code = session == null ? null : codes.remove(session);
        String[] account = Stubs.accounts().get(query.get("loginName"));
        String xml;
        if (code == null || !code.equals(query.get("validCode"))) {
            xml = "<result>failed</result><errorMessage>验证码错误</errorMessage>";
        } else if (account == null || !account[0].equals(Stubs.form(exchange).get("LoginPassWord"))) {
            xml = "<result>failed</result><errorMessage>用户名或密码错误</errorMessage>";
        } else {
            exchange.getResponseHeaders().add("Set-Cookie",
                    "UserToken=" + UUID.randomUUID() + "; path=/");
            xml = "<result>success</result><errorMessage></errorMessage><userID>" + account[1]
                    + "</userID><loginName>" + query.get("loginName") + "</loginName><userEmail>"
                    + account[2] + "</userEmail><nickName>" + account[3] + "</nickName>";
        }
        Stubs.send(exchange, 200, "text/xml; charset=utf-8",
                ("<?xml version=\"1.0\" encoding=\"utf-8\"?><root>" + xml + "</root>")
                        .getBytes(StandardCharsets.UTF_8));
    }

    private static String session(String cookie) {
        for (String pair : cookie == null ? new String[0] : cookie.split(";")) {
            String[] nameValue = pair.trim().split("=", 2);
            if (nameValue.length == 2 && nameValue[0].equals(SESSION)) {
                return nameValue[1];
            }
        }
        return null;
    }
}
