/*
 * A record with an ID, a name, an active flag and a rank, merged from newer copies through the
 * IUpdatable pair shouldUpdate and copy. getEmpty returns one shared instance whose fields all
 * hold their defaults.
 */
package ixvodor;

import com.jalriren.util.IUpdatable;
import com.jalriren.util.ObservableIDCollection;

public final class SharedRecord implements IUpdatable {
	
	private String id;
	private String name;
	private boolean active = false;
	/**
	 * -1 means no rank, and copy keeps the current rank when the source has -1.
	 */
	private int rank = -1;

	/**
	 * A non-null ID and name and a rank other than -1 are taken over. active is always copied, so
	 * a source with active false clears it here.
	 */
	public final void copy(final Object other) {
		if( other == null )
			return;
		if( ! (other instanceof SharedRecord) )
			return;
		final SharedRecord obj = (SharedRecord) other;
		// SharedRecord
		if( obj.id != null )
			id = obj.id;
		if( obj.name != null )
			name = obj.name;
		active = obj.active;
		if( obj.rank != -1 )
			rank = obj.rank;
	}
	
	/**
	 * Differing IDs return false when this ID is set. Example: rank 5 here and 7 there returns
	 * true, while a rank of -1 there is ignored. If nothing else differs, the result is whether
	 * the active flags differ.
	 */
	public final boolean shouldUpdate(final Object other) {
		if( other == null )
			return false;
		if( !(other instanceof SharedRecord) )
			return false;
		final SharedRecord obj = (SharedRecord) other;
		// SharedRecord
		if( id != null ) {
			if( ! id.equals(obj.id) )
				return false;
		} else
		if( obj.id != null)
			return true;
		// details
		if( ObservableIDCollection.shouldUpdate(name, obj.name) )
			return true;
		if( obj.rank != -1 ) {
			if( rank != obj.rank )
				return true;
		}
		return (active ^ obj.active);
	}
	
	public final String getID() { return id; }
	public final String toString() { return name; }
	 @Override
	    public final boolean equals(final Object obj) {
	        if (this == obj) {
	            return true;
	        }
	        if (obj == null) {
	            return false;
	        }
	        if (!(obj instanceof SharedRecord)) {
	            // An argument that is not a record is asked whether it equals this ID, so a String
	            // equal to the ID counts as a match.
	            return obj.equals(id);
	        }
	        // Records whose active flags differ are never equal, although hashCode uses the ID
	        // alone.
	        if (((SharedRecord)obj).active == active) {
	            return java.util.Objects.equals(getID(), ((SharedRecord)obj).getID());
	        }
	        return false;
	    }
	public final int hashCode() { return (id != null) ? id.hashCode() : 0; }
	
	
	private static final SharedRecord EMPTY = new SharedRecord(); 
	public static final SharedRecord getEmpty() { return EMPTY; }

}
