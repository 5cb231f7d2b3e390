import java.math.BigInteger;

/**
 * RSA key parameters: modulus and exponent, plus the CRT components.
 */
public class CipherKeyParams
{
	private BigInteger	modulus;
	private BigInteger	exponent;

	private BigInteger	p;
	private BigInteger	q;
	private BigInteger	dp;
	private BigInteger	dq;
	private BigInteger	qInverse;

	/**
	 * Constructs a key parameter object given two {@link BigInteger}'s.
	 * 
	 * @param isPrivate
	 *            Indicates whether the two parameters are public or private.
	 * @param modulus
	 *            The modulus.
	 * @param exponent
	 *            The exponent.
	 */
	public CipherKeyParams(boolean isPrivate, BigInteger modulus, BigInteger exponent)
	{
		// isPrivate is not stored. Keys built through this constructor alone return null from
		// every CRT getter, so the encrypting path in BlockCipher cannot use them.
		this.modulus	= modulus;
		this.exponent	= exponent;
	}

	/**
	 * Constructs a private key parameter object that also holds the CRT components.
	 */
	public CipherKeyParams(BigInteger modulus, BigInteger exponent, BigInteger p, BigInteger q,
			BigInteger dp, BigInteger dq, BigInteger qInverse)
	{
		// The CRT values are stored as given and never checked against modulus and exponent;
		// BlockCipher encryption uses only these.
		this(true, modulus, exponent);
		this.p			= p;
		this.q			= q;
		this.dp			= dp;
		this.dq			= dq;
		this.qInverse	= qInverse;
	}
	// ----------------------------------------------------------

	// accessors:
	public BigInteger getP() {return p;}
	public BigInteger getQ() {return q;}
	public BigInteger getDp() {return dp;}
	public BigInteger getDq() {return dq;}
	public BigInteger getQInverse() {return qInverse;}
	
	public BigInteger getModulus() {return modulus;}
	public BigInteger getExponent() {return exponent;}
	
}
