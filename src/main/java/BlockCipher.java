import java.math.BigInteger;

/**
 * A raw RSA block cipher. When encrypting, the CRT components of the key
 * are used; otherwise the modulus and exponent.
 */
public class BlockCipher
{
	private CipherKeyParams	key;
	private boolean			encrypting;
	/**
	 * Number of unused high bits in the top byte of a modulus-sized block. A 1023-bit modulus
	 * gives pad 1.
	 */
	private int				pad;

	// ----------------------------------------------------------
	/**
	 * Initializes the Cipher.
	 * 
	 * @param forEncryption
	 *            true if we are encrypting, false otherwise.
	 * @param param
	 *            The necessary CipherKeyParams for this algorithm.
	 */
	public void init(boolean forEncryption, CipherKeyParams param)
	{
		this.key		= param;
		this.encrypting	= forEncryption;
		int inLength = key.getModulus().bitLength();
		
		if (inLength%8==0)
			pad = 0;
		else
			pad = 8-(inLength%8);
	}

	// ----------------------------------------------------------
	/**
	 * Returns the maximum size of the input block in bytes.
	 * 
	 * @return the block size.
	 */
	public int getInputBlockSize()
	{
		int bitSize = key.getModulus().bitLength();
		
		// Encryption input is one byte shorter than the modulus and its output is full modulus
		// length; decryption is the reverse.
		if (encrypting)
			return ((bitSize + 7) / 8) - 1;
		else
			return (bitSize + 7) / 8;
	}

	// ----------------------------------------------------------
	/**
	 * Returns the maximum size of the output block in bytes.
	 * 
	 * @return the block size.
	 */
	public int getOutputBlockSize()
	{
		int bitSize = key.getModulus().bitLength();
		
		if (encrypting)
			return (bitSize + 7) / 8;
		else
			return ((bitSize + 7) / 8) - 1;
	}

	// ----------------------------------------------------------
	/**
	 * Encrypts/Decrypts the input block according to whether we were
	 * initialized for encrypting or decrypting.
	 * 
	 * @param input
	 *            An array containing the data.
	 * @param inOff
	 *            An offset into input at which the data begins.
	 * @param length
	 *            The length of the data in input.
	 * @return the result of processing the block as an array of bytes.
	 */
	public byte[] processBlock(byte[] input, int inOff, int length)
	{
		// A block one byte over the input size is allowed only when the byte bit at the modulus's
		// top-bit position (0x80 >> pad) is clear.
		if (length > getInputBlockSize() + 1)
		{
			throw new DataLengthException("input too large for RSA cipher.\n");
		}
		else
		if (length == getInputBlockSize() + 1 && ((input[inOff] & (0x80 >> pad)) != 0))
		{
			throw new DataLengthException("input too large for RSA cipher.\n");
		}

		byte[] block;

		// Copies only when a sub-range is given; otherwise the caller's array is used as is.
		if (inOff != 0 || length != input.length)
		{
			block = new byte[length];

			System.arraycopy(input, inOff, block, 0, length);
		}
		else
		{
			block = input;
		}

		// Signum 1 reads the bytes as unsigned, so a leading byte of 0x80 or more does not give a
		// negative value.
		BigInteger inputValue = new BigInteger(1, block);
		byte[] output;

		if (encrypting)
		{
			BigInteger		p_rsaParams	= key.getP();
			BigInteger		q_rsaParams	= key.getQ();
			BigInteger		dp_rsaParams	= key.getDp();
			BigInteger		dq_rsaParams	= key.getDq();
			BigInteger		qInv_rsaParams	= key.getQInverse();

			// Chinese Remainder Theorem - five steps
			BigInteger m1			= inputValue.remainder(p_rsaParams).modPow(dp_rsaParams, p_rsaParams);
			// m1 = input^dp mod p and m2 = input^dq mod q. Steps 1-5 combine them as ((m1 - m2) *
			// qInv mod p) * q + m2.
			BigInteger m2			= inputValue.remainder(q_rsaParams).modPow(dq_rsaParams, q_rsaParams);
			BigInteger subtract_m		= m1 .subtract(m2);					// 1
			BigInteger multiply_qinv	= subtract_m.multiply(qInv_rsaParams);	// 2
			// Uses mod rather than remainder, so a negative m1 - m2 still yields a value in [0,
			// p).
			BigInteger modulus_p		= multiply_qinv.mod(p_rsaParams);		// 3
			BigInteger multiply_q		= modulus_p .multiply(q_rsaParams);		// 4
			BigInteger h			= multiply_q .add(m2);					// 5

			// toByteArray is two's complement, so the result may carry a leading zero sign byte or
			// be shorter than the modulus length.
			output = h.toByteArray();
		}
		else
		{
			output = inputValue.modPow(
						key.getExponent(),
						key.getModulus()).toByteArray();
		}

		if (encrypting)
		{
			if (output[0] == 0 && output.length > getOutputBlockSize())
			{
				// have ended up with an extra zero byte, copy down.
				byte[] tmp = new byte[output.length - 1];
				System.arraycopy(output, 1, tmp, 0, tmp.length);
				return tmp;
			}
			else if(output.length < getOutputBlockSize())
			{
				// have ended up with less bytes than necessary, copy up.
				byte[] tmp = new byte[getOutputBlockSize()];
				// Left-pads with zero bytes up to the full output block size.
				System.arraycopy(output, 0, tmp, tmp.length - output.length, output.length);
				return tmp;
			}
		}
		else
		{
			// Decryption only strips a leading zero byte. A short result is not padded, so the
			// output may be shorter than getOutputBlockSize().
			if (output[0] == 0) // have ended up with an extra zero byte, copy down.
			{
				byte[] tmp = new byte[output.length - 1];
				System.arraycopy(output, 1, tmp, 0, tmp.length);
				return tmp;
			}
		}

		return output;
	}

}
