package app.offer;

import com.android.billingclient.api.Purchase;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * A purchase as the store hands it over, for BillingClient.setTestPurchases: its JSON signed
 * (SHA1withRSA) with the private half of the test key whose public half the sample dictionaries
 * name as their purchase source (property "source", see app.lookup.SampleDictionary). Only tests
 * hold the private half.
 */
public class TestPurchase {

    /** X.509, Base64. */
    public static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC8lLs9I7dGJx5oTM1MiRjuM5rOwCkdf4fTGZfEv/4CheZn9/yP6LSIUD8t"
            + "ILyCl1A/DVpeg2lvu8odsI4DGeaOMvYRbaHPt95M0gg/VTmDZSLu1UJDdxsBuSJDCZW/nWw7xzYhKEylwdGELEMqmGHIlYth"
            + "f6L6UA6sjC/GGb2XEQIDAQAB";

    /** PKCS#8, Base64. */
    private static final String PRIVATE_KEY = "MIICdwIBADANBgkqhkiG9w0BAQEFAASCAmEwggJdAgEAAoGBALyUuz0jt0YnHmhMzUyJGO4zms7AKR1/h9MZl8S//gKF5mf3"
            + "/I/otIhQPy0gvIKXUD8NWl6DaW+7yh2wjgMZ5o4y9hFtoc+33kzSCD9VOYNlIu7VQkN3GwG5IkMJlb+dbDvHNiEoTKXB0YQs"
            + "QyqYYciVi2F/ovpQDqyML8YZvZcRAgMBAAECgYBX/vsEA4eA174rozLlNNAKTtA9C5Pj7N9/VODp8UDhAoRKHYCf0lFzjiZ8"
            + "s1rjgSHz2hJCKgXoGnOsuPb7YXmgMdO+a/XUdt2C2zNWe9bN0qlvnB/o4ieXqUIIbrdnenSMPKskxT6qfcDPDTagDZ2ejOr+"
            + "pD70SJgXoZaGIPKWxQJBAOTcbRjz6Vqimozeoa/KvzsHBypnFYi6a6I9eaFqwdMv7MhAUNq2AR8PQFg307b5P0/fZoxRWVuL"
            + "DslWdspWlTMCQQDS8YRBOPV36ZXixAaCykqivo4oYMz1YUhbCbTVIymjulCK9QgPepF6m6ZzCHUbX5PfvUdk8/vjEuEX7JdQ"
            + "vFqrAkBHhJqTMaW6rRWe7/OW+8TGrWuP1KbmE1uPV6aqyrHHTTKxYWfi8P1ot1tkNg3zH/CpBScGsmU6NjposJxunqABAkEA"
            + "vGme0Mb4cd/A0ih3DFF1ssFzpls4FqCLCU21KH7czXI4SLWuOm0nDhWC6dKPDyEiqsCcyW4n+V2+kijvytxCOwJBAJK0+Lt/"
            + "FdutP6tEow0Uwse+hQ3S7iwCZVSqbLyU+tDkcTcqsgFuDUm1+2vogcGZ1QfLgKpCD5sAiqYc6WdTuU0=";

    public static Purchase of(String productId) throws Exception {
        String json = "{\"productId\":\"" + productId + "\",\"purchaseToken\":\"test-" + productId + "\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY))));
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        return new Purchase(json, Base64.getEncoder().encodeToString(signer.sign()));
    }
}
