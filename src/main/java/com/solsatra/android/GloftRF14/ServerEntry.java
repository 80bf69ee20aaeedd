package com.solsatra.android.GloftRF14;

public final class ServerEntry
{ 
    String name = null;
    String title = null;
    String key = null;
    String url = null;
    
    /**
     * Entries compare by key, ignoring case; an entry with a null key equals nothing.
     */
    @Override
    public final boolean equals(Object o) {
     if(o != null && this.key != null && o instanceof ServerEntry)
            return this.key.equalsIgnoreCase(((ServerEntry) o).key);
      return false;
  }
    
    public ServerEntry() {
    }
}
