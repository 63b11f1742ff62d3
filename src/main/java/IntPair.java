//*******************************************
/**
* IntPair: Holds two int values.
**/
public final class IntPair
{
	/** First value. */
	public int primary;
	/** Second value. */
	public int secondary;
}
