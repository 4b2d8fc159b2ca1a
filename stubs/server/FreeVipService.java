// Stand-in for the app server's ad-free order pages (part of StandInServer): "ca=FreeVip.Index" is the signed
// order page listing the offers from data/freevip/offers.txt; "ca=FreeVip.Order" orders one through the payment
// stand-in, which answers unpaid, so the order stays unpaid and no one's ad-free status changes.
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class FreeVipService {
    static final String PAGE = "/zytc/public/index.php";

    /** One offer: id, title, price in fen. */
    static class Offer {
        String id;
        String title;
        int price;
    }

    private final File mOffersFile;
    private final PaymentService mPayment;
    private final Map<String, String> mOrders = new LinkedHashMap<>();

    FreeVipService(File dataDir, PaymentService payment) {
        mOffersFile = new File(dataDir, "freevip/offers.txt");
        mPayment = payment;
    }

    static boolean handles(HttpExchange ex) {
        String ca = StandInServer.parseParams(ex.getRequestURI().getRawQuery(), true).get("ca");
        return ca != null && ca.startsWith("FreeVip.");
    }

    void handle(HttpExchange ex) throws IOException {
        Map<String, String> query = StandInServer.parseParams(ex.getRequestURI().getRawQuery(), false);
        String ca = query.get("ca");
        if ("FreeVip.Index".equals(ca) && "GET".equals(ex.getRequestMethod())) {
            if (!AccountService.signed(query)) {
                sendHtml(ex, 403, page("签名错误", "<p>bad sign</p>"));
            } else {
                sendHtml(ex, 200, orderPage());
            }
        } else if ("FreeVip.Order".equals(ca) && "POST".equals(ex.getRequestMethod())) {
            Map<String, String> form = StandInServer.parseParams(
                    new String(StandInServer.readBody(ex), StandardCharsets.UTF_8), true);
            order(ex, form.get("offer"));
        } else {
            StandInServer.send(ex, 404, "text/plain", ("no endpoint " + ca).getBytes());
        }
    }

    private void order(HttpExchange ex, String offerId) throws IOException {
        Offer offer = readOffers().get(offerId == null ? "" : offerId);
        if (offer == null) {
            sendHtml(ex, 400, page("订单错误", "<p>没有这个套餐</p>"));
            return;
        }
        String orderId;
        String status;
        synchronized (this) {
            orderId = "FV" + (mOrders.size() + 1);
            mOrders.put(orderId, "created");
        }
        status = mPayment.charge(orderId, offer.price);
        synchronized (this) {
            mOrders.put(orderId, status);
        }
        sendHtml(ex, 200, page("订单未支付", "<p id=\"order\" data-order=\"" + orderId + "\" data-status=\"" + status
                + "\">订单 " + orderId + "（" + offer.title + "）未支付，免广告特权未开通。</p>"));
    }

    private String orderPage() throws IOException {
        StringBuilder sb = new StringBuilder("<form method=\"post\" action=\"" + PAGE + "?ca=FreeVip.Order\">\n");
        boolean first = true;
        for (Offer o : readOffers().values()) {
            sb.append("<p><label><input type=\"radio\" name=\"offer\" value=\"").append(o.id).append('"')
                    .append(first ? " checked" : "").append("> ").append(o.title).append(" ¥")
                    .append(String.format("%d.%02d", o.price / 100, o.price % 100)).append("</label></p>\n");
            first = false;
        }
        sb.append("<button type=\"submit\">立即开通</button>\n</form>");
        return page("开通免广告特权", sb.toString());
    }

    private Map<String, Offer> readOffers() throws IOException {
        Map<String, Offer> offers = new LinkedHashMap<>();
        for (String line : Files.readAllLines(mOffersFile.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|");
            if (line.startsWith("#") || f.length < 3) {
                continue;
            }
            Offer o = new Offer();
            o.id = f[0];
            o.title = f[1];
            o.price = Integer.parseInt(f[2]);
            offers.put(o.id, o);
        }
        return offers;
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n<body>\n<h3>"
                + title + "</h3>\n" + body + "\n</body></html>\n";
    }

    private static void sendHtml(HttpExchange ex, int status, String html) throws IOException {
        StandInServer.send(ex, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
