/*
 * Stand-in for the game server's daily sign-in (m.gamesite.example /qqsm/QQSMApp/SAuth/Sauth).
 * It checks username and the password of the POST's form body (the lower-case MD5 of the account's
 * password in stubs/accounts.txt) and the site, and signs each account in once a day per site,
 * answering Result=...&CODE=...&MESSAGE=... with CODE 0 for a sign-in.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class GameServer implements HttpHandler {
    private static final Set<String> SITES = Set.of("0", "1", "2");
    private final Set<String> signedIn = ConcurrentHashMap.newKeySet();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = Stubs.query(exchange);
        String username = query.get("username");
        String site = query.get("site");
        String[] account = Stubs.accounts().get(username);
        String answer;
        if (account == null || !md5(account[0]).equals(Stubs.form(exchange).get("password"))) {
            answer = "Result=failed&CODE=2&MESSAGE=用户名或密码错误";
        } else if (!SITES.contains(site)) {
            answer = "Result=failed&CODE=3&MESSAGE=游戏区不存在";
        } else if (!signedIn.add(username + "/" + site + "/" + LocalDate.now())) {
            answer = "Result=failed&CODE=1&MESSAGE=今天已经签到过了";
        } else {
            answer = "Result=success&CODE=0&MESSAGE=签到成功";
        }
        Stubs.send(exchange, 200, "text/plain; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
