/*
 * Row for one signing certificate of a package. The constructor turns the raw signature bytes into
 * PEM text and an X.509 certificate, and labels the row with a short excerpt. On click it shows
 * the certificate subject and the full PEM text, or an error line if either could not be made.
 */
package by4a.reflect.items;

import android.content.pm.Signature;
import android.util.Base64;

import by4a.reflect.Reflect;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class SignerItem extends AbstractItem {
    private String pemcert;
    private X509Certificate cert;

    public SignerItem(final Reflect ctx, final Signature sig) {
        super(ctx);

        try {
            final byte[] certbin = sig.toByteArray();
            final ByteArrayInputStream bais = new ByteArrayInputStream(certbin);
            // Base64.DEFAULT ends the text with a newline, so the footer starts on its own line.
            pemcert = "-----BEGIN CERTIFICATE-----\n" +
                Base64.encodeToString(certbin, Base64.DEFAULT) +
                "-----END CERTIFICATE-----\n";
            cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(bais);
            // The header "-----BEGIN CERTIFICATE-----\n" is 28 characters, so 28 to 36 picks the
            // first 8 Base64 characters.
            display = "Signer: " + pemcert.substring(28, 36) + "...";
        } catch (final Throwable t) {
            // Any failure leaves cert, and maybe pemcert, null; onClick then adds the error line.
            display = "Signer: ???";
        }
    }

    @Override public void onClick() {
        final List<AbstractItem> ret = new ArrayList<AbstractItem>();

        if (cert != null)
            ret.add(new TextItem(owner, cert.getSubjectDN().toString()));

        if (pemcert != null)
            ret.add(new TextItem(owner, pemcert));

        // Fewer than two rows means the subject or the PEM text is missing.
        if (ret.size() < 2)
            ret.add(new TextItem(owner,
                "An error occurred decoding this certificate"));

        owner.navigate(ret);
    }
}
