/*
 * STAND-IN: the license activation service, a license server that this machine lacks. It reads the
 * client's SOAP activation request and always refuses it: a non-zero result code and the reason.
 * Start: ActivationServiceStub [port, default 6201]; the client's setting lac.url points at it.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivationServiceStub {

    static final int REFUSED = 3;

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 6201).getAddress().getPort();
        System.out.println("License activation stand-in on http://localhost:" + port + "/activation");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String reason = "activation key " + element(request, "activationKey") + " is not valid for the host ids "
                    + element(request, "hostids");
            byte[] answer = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                    + "<activateLicenseResponse><result_code>" + REFUSED + "</result_code><result_string>" + reason
                    + "</result_string></activateLicenseResponse></soap:Body></soap:Envelope>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    /** @return the text of the request's element, still escaped */
    private static String element(String xml, String name) {
        Matcher matcher = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return matcher.find() ? matcher.group(1) : "";
    }
}
