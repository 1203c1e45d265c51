/*
 * Lookup contract for cached entry states by guid, plus a load-completion listener.
 */
package com.mivorio.dev453956.app993467;

public interface CacheStore {

	CacheItem.CacheState getEntry(String guid);
	int indexOf(String guid);

	interface CacheListener
	{
		void onEntryLoaded(String guid, CacheItem.CacheState cacheState);
	}

}
