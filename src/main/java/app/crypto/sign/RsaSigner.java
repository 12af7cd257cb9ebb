/*
 * Produces a DKIM-Signature header for a message using an RSA private key, building on the
 * DKIMCommon helpers from the jDKIM library. signStream parses the stream into headers and body.
 * It then streams the body through a BodyHasherImpl built from the record template held in keyId.
 * signPayload stores the body hash in the record, signs the chosen headers and returns the folded
 * header line. loadPrivateKey separately turns a Base64 PKCS#8 string into the key the constructor
 * expects.
 */
package app.crypto.sign;

import org.apache.james.jdkim.DKIMCommon;
import org.apache.james.jdkim.api.BodyHasher;
import org.apache.james.jdkim.api.Headers;
import org.apache.james.jdkim.api.SignatureRecord;
import org.apache.james.jdkim.exceptions.FailException;
import org.apache.james.jdkim.exceptions.PermFailException;
import org.apache.james.jdkim.impl.BodyHasherImpl;
import org.apache.james.jdkim.impl.Message;
import org.apache.james.jdkim.tagvalue.SignatureRecordImpl;
import org.apache.james.mime4j.util.MimeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class RsaSigner extends DKIMCommon {
    /**
     * Passed to createRequest and parsed there as the signature record, so it must hold the
     * tag-value text of the signature template rather than only a key name.
     */
    private String keyId;
    private PrivateKey privateKey;

    public RsaSigner(String keyId, PrivateKey privateKey) {
        this.privateKey = privateKey;
        this.keyId = keyId;
    }

    public SignatureRecord createRequest(String body) {
        return new SignatureRecordImpl(body);
    }

    public BodyHasher createEncoder(SignatureRecord request) throws PermFailException {
        return new BodyHasherImpl(request);
    }

    public String signStream(InputStream bodyStream) throws IOException, FailException {
        String signPayload;
        try {
            Message encoder;
            try {
                // Runtime and I/O errors from parsing pass through unchanged; any other checked
                // exception is wrapped as a permanent failure that carries its message.
                encoder = new Message(bodyStream);
            } catch (RuntimeException r) {
                throw r;
            } catch (IOException io) {
                throw io;
            } catch (Exception e) {
                throw new PermFailException(unnamed.A.F("") + e.getMessage(), e);
            }
            try {
                BodyHasher be = createEncoder(createRequest(this.keyId));
                // The hasher's output stream digests the body as it is copied, so the digest is
                // complete before signPayload reads it.
                streamCopy(encoder.getBodyInputStream(), be.getOutputStream());
                signPayload = signPayload(encoder, be);
            } finally {
                // Disposal comes after signPayload because signing still reads the parsed headers;
                // the caller's stream is closed in every case, including failure.
                encoder.dispose();
            }
        } finally {
            bodyStream.close();
        }
        return signPayload;
    }

    /**
     * Only a BodyHasherImpl exposes the digest and record needed here; any other BodyHasher ends
     * in a PermFailException.
     */
    public String signPayload(Headers payload, BodyHasher builder) throws PermFailException {
        if (builder instanceof BodyHasherImpl) {
            BodyHasherImpl encoder = (BodyHasherImpl) builder;
            byte[] bodyHash = encoder.getDigest();
            // The body hash goes into the record before signing because under DKIM the signature
            // header itself, with its body hash, is part of the signed data.
            encoder.getSignatureRecord().setBodyHash(bodyHash);
            List headerFieldNames = encoder.getSignatureRecord().getHeaders();
            try {
                // Key, algorithm and signing errors are each rethrown below as a PermFailException
                // carrying the original message.
                encoder.getSignatureRecord().setSignature(computeSignature(payload, encoder.getSignatureRecord(), this.privateKey, headerFieldNames));
                String signatureHeader = encoder.getSignatureRecord().toString();
                String prefix = unnamed.A.F("");
                // Folding is given the prefix length so that wrapped lines account for the text
                // that precedes the record on the first line.
                return prefix + MimeUtil.fold(signatureHeader, prefix.length());
            } catch (InvalidKeyException e) {
                throw new PermFailException(unnamed.A.F("") + e.getMessage(), e);
            } catch (NoSuchAlgorithmException e2) {
                throw new PermFailException(unnamed.A.F("") + e2.getMessage(), e2);
            } catch (SignatureException e3) {
                throw new PermFailException(unnamed.A.F("") + e3.getMessage(), e3);
            }
        }
        throw new PermFailException(unnamed.A.F(""));
    }

    private byte[] computeSignature(Headers payload, SignatureRecord request, PrivateKey key, List<CharSequence> headerFieldNames) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, PermFailException {
        // The JCA algorithm name is the upper-cased hash algorithm from the record, then a fixed
        // joining string, then the upper-cased key type; an unknown combination raises
        // NoSuchAlgorithmException.
        Signature signature = Signature.getInstance(new StringBuilder(request.getHashAlgo().toString().toUpperCase()).append(unnamed.A.F("")).append(request.getHashKeyType().toString().toUpperCase()).toString());
        signature.initSign(key);
        // signatureCheck from DKIMCommon feeds the header fields named in the record into the
        // initialized Signature before sign() runs.
        signatureCheck(payload, request, headerFieldNames, signature);
        return signature.sign();
    }

    public static PrivateKey loadPrivateKey(String privKeyString) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The string is Base64 text of a PKCS#8 encoded key, decoded from its platform-charset
        // bytes; content that is not PKCS#8 raises InvalidKeySpecException.
        byte[] key = Base64.decodeBase64(privKeyString.getBytes());
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
    }
}
