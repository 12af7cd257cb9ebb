package app.crypto.sign;

import app.lib.crypto.sign.api.BodyEncoder;
import app.lib.crypto.sign.api.Message;
import app.lib.crypto.sign.api.SigningRequest;
import app.lib.crypto.sign.errors.SignerException;
import app.lib.crypto.sign.errors.SigningFailedException;
import app.lib.crypto.sign.impl.BodyEncoderImpl;
import app.lib.crypto.sign.impl.ParsedMessage;
import app.lib.crypto.sign.model.ParsedRequest;
import app.lib.crypto.util.text.LineFolder;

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

public class RsaSigner extends SignerBase {
    private String keyId;
    private PrivateKey privateKey;

    public RsaSigner(String keyId, PrivateKey privateKey) {
        this.privateKey = privateKey;
        this.keyId = keyId;
    }

    public SigningRequest createRequest(String body) {
        return new ParsedRequest(body);
    }

    public BodyEncoder createEncoder(SigningRequest request) throws SigningFailedException {
        return new BodyEncoderImpl(request);
    }

    public String signStream(InputStream bodyStream) throws IOException, SignerException {
        String signPayload;
        try {
            ParsedMessage encoder;
            try {
                encoder = new ParsedMessage(bodyStream);
            } catch (RuntimeException r) {
                throw r;
            } catch (IOException io) {
                throw io;
            } catch (Exception e) {
                throw new SigningFailedException(unnamed.A.F("") + e.getMessage(), e);
            }
            try {
                BodyEncoder be = createEncoder(createRequest(this.keyId));
                copy(encoder.getBodyInputStream(), be.getOutputStream());
                signPayload = signPayload(encoder, be);
            } finally {
                encoder.dispose();
            }
        } finally {
            bodyStream.close();
        }
        return signPayload;
    }

    public String signPayload(Message payload, BodyEncoder builder) throws SigningFailedException {
        if (builder instanceof BodyEncoderImpl) {
            BodyEncoderImpl encoder = (BodyEncoderImpl) builder;
            byte[] bodyHash = encoder.getDigest();
            encoder.getRequest().setBodyHash(bodyHash);
            List headerFieldNames = encoder.getRequest().getHeaderNames();
            try {
                encoder.getRequest().setSignature(computeSignature(payload, encoder.getRequest(), this.privateKey, headerFieldNames));
                String signatureHeader = encoder.getRequest().toString();
                String prefix = unnamed.A.F("");
                return prefix + LineFolder.fold(signatureHeader, prefix.length());
            } catch (InvalidKeyException e) {
                throw new SigningFailedException(unnamed.A.F("") + e.getMessage(), e);
            } catch (NoSuchAlgorithmException e2) {
                throw new SigningFailedException(unnamed.A.F("") + e2.getMessage(), e2);
            } catch (SignatureException e3) {
                throw new SigningFailedException(unnamed.A.F("") + e3.getMessage(), e3);
            }
        }
        throw new SigningFailedException(unnamed.A.F(""));
    }

    private byte[] computeSignature(Message payload, SigningRequest request, PrivateKey key, List<CharSequence> headerFieldNames) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, SigningFailedException {
        Signature signature = Signature.getInstance(new StringBuilder(request.getHashAlgorithm().toString().toUpperCase()).append(unnamed.A.F("")).append(request.getKeyAlgorithm().toString().toUpperCase()).toString());
        signature.initSign(key);
        updateSignature(payload, request, headerFieldNames, signature);
        return signature.sign();
    }

    public static PrivateKey loadPrivateKey(String privKeyString) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] key = Base64.decodeBase64(privKeyString.getBytes());
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
    }
}
