/*
 * Encodes a string byte by byte with RSA-style modular exponentiation, using a fixed key pair
 * built in the constructor. Each encrypted byte is written in decimal, preceded by its digit
 * count, and decrypt reads those pieces back in order.
 */
package SelneLin.pkg;

import java.math.BigInteger;
import java.text.NumberFormat;

public class PassCrypt_t {

    private BigInteger privateKey;
    private BigInteger publicKey;
    private BigInteger modulus;

    public PassCrypt_t() {
        BigInteger one = new BigInteger("1");
        publicKey = new BigInteger("65537");

        BigInteger p = new BigInteger("907");
        BigInteger q = new BigInteger("661");


        BigInteger phi = p.subtract(one).multiply(q.subtract(one));
        modulus = p.multiply(q);
        // The private exponent is the inverse of the public one mod phi, so decrypt(encrypt(b))
        // returns b for every byte value below the modulus.
        privateKey = publicKey.modInverse(phi);
    }

    private BigInteger encrypt(BigInteger val) {
        return val.modPow(publicKey, modulus);
    }

    private BigInteger decrypt(BigInteger encrypted) {
        return encrypted.modPow(privateKey, modulus);
    }

    public String encrypt(String value) {
        // Uses the platform default charset, and decrypt rebuilds the string with the same
        // default, so a round trip needs the same platform setting.
        byte bts[] = value.getBytes();
        StringBuffer result = new StringBuffer("");
        for (int i = 0; i != bts.length; i++) {
            BigInteger bi = new BigInteger("" + (bts[i] & 0xff));
            bi = encrypt(bi);
            String str = bi.toString();
            // The length prefix is a single digit, e.g. ciphertext 12345 becomes "512345"; the
            // modulus has six digits, so every ciphertext fits.
            str = str.length() + str;
            result.append(str);
        }
        return result.toString();
    }

    public String decrypt(String value) {
        try {
            // At most 256 bytes can be decoded; more input throws, is caught, and returns "".
            byte[] bts = new byte[256];
            int nbbts = 0;
            int i = 0;
            int l;

            while (i < value.length()) {
                l = NumberFormat.getInstance().parse(value.substring(i, i + 1)).intValue();
                i++;
                BigInteger cval = new BigInteger(value.substring(i, i + l));
                cval = decrypt(cval);
                bts[nbbts++] = (byte) cval.intValue();
                i += l;
            }

            return (new String(bts, 0, nbbts));
        } catch (Exception e) {
            System.err.println("Invalid crypted value:" + value);
            System.err.println(e);
            return ("");
        }
    }
}
