/*
 * A deprecated three-value tuple that adds a third element to couple, reading couple's first and
 * second fields directly.
 */
package lorratec.util;

@Deprecated
public class triple<X,Y,Z> extends couple<X,Y> {

	private static final long serialVersionUID = 829795832871978961L;
	
	// instanceVariables
	private Z third=null;

	public triple(X f, Y s, Z t){
		super(f,s);
		third=t;
	}

	public Object getThird() {
		return third;
	}

	public void setThird(Z theThird) {
		third = theThird;
	}

	/**
	 * Each element prints as 'Null' when null, or 'ImpossibleToDisplay' if its toString throws,
	 * e.g. (a,Null,3).
	 */
	public String toString(){
		String s="(";
		try{
			if(first!=null){
				s+=first.toString();
			}
			else{
				s+="Null";
			}
		}catch(Exception e){
			s+="ImpossibleToDisplay";
		}
		s+=",";
		try{
			if(second!=null){
				s+=second.toString();
			}
			else{
				s+="Null";
			}
		}catch(Exception e){
			s+="ImpossibleToDisplay";
		}
		s+=",";
		try{
			if(third!=null){
				s+=third.toString();
			}
			else{
				s+="Null";
			}
		}catch(Exception e){
			s+="ImpossibleToDisplay";
		}

		s+=")";
		return s;
	}
	
	/**
	 * Equal when each pair of elements is both null or equal by the element's own equals; any
	 * triple subclass can match.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof triple))
			return false;
		triple t = (triple) obj;
		if (this.first == null && t.first != null)
			return false;
		if (this.second == null && t.second != null)
			return false;
		if (this.third == null && t.third != null)
			return false;
		return ((this.first == null || this.first.equals(t.first)) && (this.second == null || this.second.equals(t.second)) && (this.third == null || this.third.equals(t.third)));
	}
	@Override
	public int hashCode() {
	  // Folds the third element into couple's hash with multiplier 31, using 0 for null.
	  int hash = super.hashCode();
	   int mult = 31;
	   hash = mult * hash + (third != null ? third.hashCode() : 0);
	      return hash;
	}

}
