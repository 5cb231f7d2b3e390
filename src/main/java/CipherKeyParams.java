/**
 * RSA key parameters: modulus and exponent, plus the CRT components.
 */
public class CipherKeyParams
{
	private HexNumber	modulus;
	private HexNumber	exponent;

	private HexNumber	p;
	private HexNumber	q;
	private HexNumber	dp;
	private HexNumber	dq;
	private HexNumber	qInverse;

	/**
	 * Constructs a key parameter object given two {@link HexNumber}'s.
	 * 
	 * @param isPrivate
	 *            Indicates whether the two parameters are public or private.
	 * @param modulus
	 *            The modulus.
	 * @param exponent
	 *            The exponent.
	 */
	public CipherKeyParams(boolean isPrivate, HexNumber modulus, HexNumber exponent)
	{
		this.modulus	= modulus;
		this.exponent	= exponent;
	}
	// ----------------------------------------------------------

	// accessors:
	public HexNumber getP() {return p;}
	public HexNumber getQ() {return q;}
	public HexNumber getDp() {return dp;}
	public HexNumber getDq() {return dq;}
	public HexNumber getQInverse() {return qInverse;}
	
	public HexNumber getModulus() {return modulus;}
	public HexNumber getExponent() {return exponent;}
	
}
