/*
 * Runs BlockCipher with a small RSA key built once from primes of a seeded Random, so every run
 * uses the same key. A block processed with the private CRT key must come back unchanged through
 * the public key, and input two bytes past getInputBlockSize must throw CryptoException.
 */
import static org.junit.Assert.assertArrayEquals;

import java.math.BigInteger;
import java.util.Random;

import org.junit.Test;

public class BlockCipherTest {
    static final Random random = new Random(7);
    static final BigInteger p = BigInteger.probablePrime(256, random);
    static final BigInteger q = BigInteger.probablePrime(256, random);
    static final BigInteger n = p.multiply(q);
    static final BigInteger e = BigInteger.valueOf(65537);
    /**
     * d is the inverse of e modulo (p − 1)(q − 1), so raising to d and then to e returns any value
     * below n.
     */
    static final BigInteger d = e.modInverse(p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE)));

    static BlockCipher encrypting() {
        BlockCipher cipher = new BlockCipher();
        // After n, d, p and q come the CRT values d mod (p − 1), d mod (q − 1) and q⁻¹ mod p.
        cipher.init(true, new CipherKeyParams(n, d, p, q, d.mod(p.subtract(BigInteger.ONE)),
                d.mod(q.subtract(BigInteger.ONE)), q.modInverse(p)));
        return cipher;
    }

    @Test
    public void crtEncryptThenPublicDecryptGivesTheBlockBack() {
        BlockCipher cipher = encrypting();
        byte[] block = new byte[cipher.getInputBlockSize()];
        random.nextBytes(block);
        block[0] = 0x12;
        byte[] encrypted = cipher.processBlock(block, 0, block.length);
        BlockCipher decrypting = new BlockCipher();
        decrypting.init(false, new CipherKeyParams(false, n, e));
        assertArrayEquals(block, decrypting.processBlock(encrypted, 0, encrypted.length));
    }

    @Test(expected = CryptoException.class)
    public void tooLargeInputThrows() {
        BlockCipher cipher = encrypting();
        cipher.processBlock(new byte[cipher.getInputBlockSize() + 2], 0, cipher.getInputBlockSize() + 2);
    }
}
