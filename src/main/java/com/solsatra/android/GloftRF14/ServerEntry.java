package com.solsatra.android.GloftRF14;

public final class ServerEntry
{ 
    String name = null;
    String dialCode = null;
    String isoCode = null;
    String mccList = null;
    
    /**
     * Entries compare by isoCode, ignoring case; an entry with a null isoCode equals nothing.
     */
    @Override
    public final boolean equals(Object o) {
     if(o != null && this.isoCode != null && o instanceof ServerEntry)
            return this.isoCode.equalsIgnoreCase(((ServerEntry) o).isoCode);
      return false;
  }
    
    public ServerEntry() {
    }
}
