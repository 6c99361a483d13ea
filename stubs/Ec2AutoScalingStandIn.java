// Stand-in for the EC2 instance metadata service and the Auto Scaling Query API, for the
// tests and the example only: it plays one instance in one Auto Scaling group, so that
// AwsInfo and AWSTerminationProtectionControlAdapter run without AWS.
// Run: java stubs/Ec2AutoScalingStandIn.java <metadata http port> <auto scaling https port> <PKCS12 keystore> <password>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Ec2AutoScalingStandIn {
    static final String REGION = "eu-west-1";
    static final String INSTANCE_ID = "i-0123456789abcdef0";
    static final String GROUP_NAME = "workflow-executors";

    static final Map<String, Boolean> protectedFromScaleIn = new HashMap<>(Map.of(INSTANCE_ID, false));

    public static void main(String[] args) throws Exception {
        HttpServer metadata = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        metadata.createContext("/latest/", Ec2AutoScalingStandIn::metadata);
        metadata.start();

        char[] password = args[3].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[2])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer autoScaling = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        autoScaling.setHttpsConfigurator(new HttpsConfigurator(ssl));
        autoScaling.createContext("/", Ec2AutoScalingStandIn::autoScaling);
        autoScaling.start();
    }

    static void metadata(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Hands out a random UUID and ignores the X-aws-ec2-metadata-token-ttl-seconds header.
        // EC2's metadata service refuses a token request that lacks this header.
        if (path.equals("/latest/api/token") && exchange.getRequestMethod().equals("PUT")) {
            respond(exchange, 200, "text/plain", UUID.randomUUID().toString());
        } else if (path.equals("/latest/dynamic/instance-identity/document")) {
            // The identity document carries only region and instanceId, unlike EC2's, which also
            // has fields such as accountId and availabilityZone.
            respond(exchange, 200, "application/json",
                    "{\"region\":\"" + REGION + "\",\"instanceId\":\"" + INSTANCE_ID + "\"}");
        } else if (path.equals("/latest/meta-data/instance-id")) {
            respond(exchange, 200, "text/plain", INSTANCE_ID);
        } else {
            respond(exchange, 404, "text/plain", "Not Found");
        }
    }

    static synchronized void autoScaling(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        List<String> instanceIds = new ArrayList<>();
        // No request signature or credentials are checked, unlike the Auto Scaling API, which
        // rejects unsigned requests.
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            String name = URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8);
            String value = nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "";
            form.put(name, value);
            if (name.startsWith("InstanceIds.member.")) {
                instanceIds.add(value);
            }
        }

        String action = form.getOrDefault("Action", "");
        String result = "";
        if (action.equals("DescribeAutoScalingInstances")) {
            StringBuilder members = new StringBuilder();
            // Lists only the instance ids named in the request, so a request naming none gets an
            // empty list. The Auto Scaling API instead describes every instance when the ids are
            // omitted.
            for (String id : instanceIds) {
                if (protectedFromScaleIn.containsKey(id)) {
                    members.append("<member><InstanceId>").append(id)
                            .append("</InstanceId><AutoScalingGroupName>").append(GROUP_NAME)
                            .append("</AutoScalingGroupName><AvailabilityZone>").append(REGION)
                            .append("a</AvailabilityZone><LifecycleState>InService</LifecycleState>"
                                    + "<HealthStatus>HEALTHY</HealthStatus><ProtectedFromScaleIn>")
                            .append(protectedFromScaleIn.get(id)).append("</ProtectedFromScaleIn></member>");
                }
            }
            result = "<AutoScalingInstances>" + members + "</AutoScalingInstances>";
        } else if (action.equals("SetInstanceProtection") && GROUP_NAME.equals(form.get("AutoScalingGroupName"))
                && protectedFromScaleIn.keySet().containsAll(instanceIds)) {
            boolean protect = Boolean.parseBoolean(form.get("ProtectedFromScaleIn"));
            instanceIds.forEach(id -> protectedFromScaleIn.put(id, protect));
        } else {
            respond(exchange, 400, "text/xml", "<ErrorResponse><Error><Type>Sender</Type><Code>ValidationError</Code>"
                    + "<Message>Unsupported request: " + action + "</Message></Error></ErrorResponse>");
            return;
        }
        respond(exchange, 200, "text/xml", "<" + action + "Response><" + action + "Result>" + result + "</" + action
                + "Result><ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></"
                + action + "Response>");
    }

    static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
