package com.talvario.drivewell.util;

import com.talvario.sdk.Clock;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * In-Memory datastore with support for delayed queries.
 */
public class DataCache {
    
    /**
     * Entries are stamped with the clock active at post time, and ages are measured with the clock
     * active at query time. Both must use the same source for ages to make sense.
     */
    public boolean USE_SDK_CLOCK = false;

    /**
     * Pairs a value with its post time. All age filtering compares against _createTime.
     */
    private static class CacheEntry {
        public long _createTime;
        public Object _value;
        
        public CacheEntry(Object value , long createTime) {
            _createTime = createTime;
            _value = value;
        }
        
        public long getCreateTime() {
            return _createTime;
        }
        
        public Object getValue() {
            return _value;
        }    
    }

    // Map of topics to observables
    public HashMap<String, PublishSubject<CacheEntry>> mDelayedObserverMap = new HashMap<String, PublishSubject<CacheEntry>>();

    public HashMap<String, RX.Producer> mDefaultDataProviderMap = new HashMap<String, RX.Producer>();

    /**
     * Chooses the thread that observers are called on: main thread when true, the io scheduler
     * otherwise.
     */
    public boolean mObserveOnMainThread = true;
    
    // the cache
    public Map<String, CacheEntry> mCache = null;
    
    public DataCache(boolean observeOnMainThread) {
        mCache = new HashMap<String, CacheEntry>();
        mObserveOnMainThread = observeOnMainThread;
    }
    
    /**
     * Observers are called on the main thread.
     */
    public DataCache() {
        mCache = new HashMap<String, CacheEntry>();
    }  

    private long getNow() {
        if (USE_SDK_CLOCK) {
            return Clock.now();
        } else {
            return System.currentTimeMillis();            
        }
    }
    
    /**
     * Clears all cached data
     */
    public synchronized DataCache clear() {
        // Complete all observers on the topic/key. 
        for (String key: new ArrayList<String>(mDelayedObserverMap.keySet())) {
            removeKey(key);
        }

        mCache.clear();
        
        return this;
    }

    /**
     * Gets data, returns undelayed.
     */
    public synchronized <T> T getData(String key) {
        // The cast is unchecked. A wrong T surfaces as ClassCastException at the caller's
        // assignment. Null is returned both for a missing key and for a posted null.
        CacheEntry entry = mCache.get(key);

        if (entry != null) {
            @SuppressWarnings("unchecked")
            T data = (T) entry.getValue();

            return data;
        } else {
            return null;
        }
    }
    
    /**
     * Do we have data cached for this key (ignoring age).
     */
    public synchronized boolean hasData(String key) {
        return hasData(key, -1);
    }

    /**
     * Checks if there is an registered data provider for the key 
     */
    public synchronized boolean hasDefaultDataProvider(String key) {
        return mDefaultDataProviderMap.containsKey(key);
    }
    
    /**
     * Do we have data cached for this key.
     * 
     * @param maxCachedLifeSpanMs maximum age in ms, negative to ignore age
     */
    public synchronized boolean hasData(String key, long maxCachedLifeSpanMs) {
        // The age test is strict here but inclusive in the three-argument overload. With max 1000,
        // now 5000 and created 4000, this returns false and the other returns true. A posted null
        // still counts as data, because the entry is non-null.
        return mCache.get(key) != null && (maxCachedLifeSpanMs < 0 || mCache.get(key).getCreateTime() > getNow() - maxCachedLifeSpanMs);
    }

    /**
     * Do we have data cached for this key (and, if checkDataProvider is set, a registered default data provider).
     *
     * @param maxCachedLifeSpanMs maximum age in ms, negative to ignore age
     */
    public synchronized boolean hasData(String key, long maxCachedLifeSpanMs, boolean checkDataProvider ) {
        // With checkDataProvider, a default data provider must also be registered for the key.
        return mCache.get(key) != null && (maxCachedLifeSpanMs < 0 || mCache.get(key).getCreateTime() >= getNow() - maxCachedLifeSpanMs) &&
                (!(checkDataProvider) || (checkDataProvider && hasDefaultDataProvider(key)));
    }

    /**
     * Post a topic/value pair (data point).
     */
    public synchronized DataCache post(String key, Object data) {
        // Replaces any earlier value and its timestamp. Subscribers are notified on the posting
        // thread, then moved by their own observeOn.
        CacheEntry entry = new CacheEntry(data, getNow());
        // Update cache
        mCache.put(key, entry);

        // Notify delayed listeners
        PublishSubject<CacheEntry> o = mDelayedObserverMap.get(key);
        if (o != null) {
            o.onNext(entry);                                            
        }
        
        return this;
    }

    public synchronized DataCache registerDefaultDataProvider(String key, RX.Producer producer) {
        mDefaultDataProviderMap.put(key, producer);

        return this;
    }

    public synchronized DataCache removeDefaultDataProvider(String key) {
        mDefaultDataProviderMap.remove(key);

        return this;
    }

    /**
     * Synchronized because the getData producer runs on an io thread.
     */
    private synchronized void addCacheEntry(String key, CacheEntry entry) {
        mCache.put(key, entry);
    }

    private synchronized CacheEntry getEntry(String key) {
        return mCache.get(key);
    }

    /**
     * Removes the cached value for a topic and completes the topic's observers, if it has any.
     * 
     * @param key Unique identifier for a topic.
     */
    public synchronized DataCache removeKey(String key) {
        // The subject is completed only if it has observers, and it is removed from mDelayedObserverMap.
        mCache.remove(key);
        PublishSubject<CacheEntry> o = mDelayedObserverMap.remove(key);

        // Cleanup the topic and mark it as disposed.
        if (o != null && o.hasObservers()) {
            o.onComplete();
        }

        return this;
    }

    /**
     * Subscribe to data directly, will never emit from the cache.
     * @param key Unique identifier for the topic this observer is interested in.
     * @param observer {@link Observer} which will get whatever data is posted to the topic regardless of age.
     * @param <T> the type of the posted data.
     */
    public <T> void subscribeTo(String key, Observer<T> observer) {
        // -1 disables the age filter.
        subscribeTo(key, -1, observer);
    }

    /**
     * Subscribe to data directly (but receive it only if the non-null value in the topic is younger than maxCacheSpanMs)
     * will never emit from the cache.
     * @param key Unique identifier for the topic this observer is interested in.
     * @param maxCacheSpanMs {@link Long} which consists of maximum age in ms
     * @param observer {@link Observer} which will get the data posted to the topic that is not older than maxCacheSpanMs
     * @param <T> the type of the posted data.
     */
    public <T> void subscribeTo(String key, long maxCacheSpanMs, Observer<T> observer) {
        subscribeTo(key, maxCacheSpanMs, observer, false);
    }

    /**
     * Subscribe to data directly.
     * @param key  Unique identifier for the topic this observer is interested in.
     * @param maxCacheSpanMs {@link Long} which consists of maximum age in ms
     * @param observer the observer that is registered for the topic. Will receive the values posted on the topic that are not older than maxCacheSpanMs.
     * @param isOneTime whether or not the subscription is disposed after the first received value.
     * @param <T> the type of objects the Observer is interested in.
     */
    private synchronized <T> void subscribeTo(String key, long maxCacheSpanMs, Observer<T> observer, boolean isOneTime) {

        // If this is a new topic, create an entry for it into the map.
        if (!mDelayedObserverMap.containsKey(key)) {
            mDelayedObserverMap.put(key, PublishSubject.<CacheEntry> create());
        }
        // Fetch the topic and subscribe the observer to it.
        PublishSubject<CacheEntry> topic = mDelayedObserverMap.get(key);

        // Filters out values based on the create time of the object. Adds a lambda delegate to the topic's observable chain.
        topic.filter(cacheInput -> (maxCacheSpanMs < 0 || cacheInput.getCreateTime() >= getNow() - maxCacheSpanMs))

                // Adds the observable as a chain to the mobileTopic which services subscribers
                .observeOn(mObserveOnMainThread ? AndroidSchedulers.mainThread() : Schedulers.io())

                .subscribe(new Observer<CacheEntry>() {
                    // Kept so a one-time subscription can dispose itself after its first value.
                    public Disposable saved = null;

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        observer.onSubscribe(disposable);
                        saved = disposable;
                    }

                    @Override
                    public void onNext(CacheEntry data) {
                        observer.onNext((T) data.getValue());
                        // After disposal the wrapped observer receives no onComplete.
                        if (isOneTime) {
                            saved.dispose();
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        observer.onError(throwable);
                    }

                    @Override
                    public void onComplete() {
                        observer.onComplete();
                    }
                });

    }
    
    /**
     * Subscribe to one check for cold data (that is a direct check for data without an initial notification from a handler). If there is no data cached,
     * this is effectively just a subscribe. Note, subscriptions to delayed (real time) messages associated with the topic are removed when the first receipt is retrieved.
     * 
     * @param key Unique identifier for the topic this observer is interested in.
     */
    public <T> void getData(String key, Observer<T> observer) {
        getData(key, -1, observer);
    }    

    /**
     * Checks the cache. If cached data is not considered too old (as specified by maxCachedLifeSpanMs), then it will return that data.
     * Otherwise, if a default data provider is registered, it produces a new value, caches it and returns it. If neither is available,
     * it will register to receive the next value that is posted on the "topic".
     *
     * @param key the cache key.
     * @param observer the observer that will subscribe to receiving messages for the non-existent or old cache values.
     * @param maxCachedLifeSpanMs the maximum length of time since last post on a key that we consider a cached value still acceptable.
     *
     */
    public <T> void getData(String key, long maxCachedLifeSpanMs, Observer<T> observer) {
        // The cold path is taken for fresh cached data or a registered provider. Otherwise the
        // observer waits for the next post, once.
        if (hasData(key, maxCachedLifeSpanMs) || hasDefaultDataProvider(key)) {

            // The emitter never calls onComplete. The observer gets at most one onNext, or
            // onError.
            Observable.create(new ObservableOnSubscribe<T>() {
                
                @Override
                public void subscribe(ObservableEmitter<T> emitter) {
                    RX.Producer provider = null;
                    synchronized (DataCache.this) { provider = mDefaultDataProviderMap.get(key); }

                    try {
                        long now = getNow();

                        CacheEntry entry = getEntry(key);

                        // Checked again here because the cache may have changed since hasData. If
                        // the entry is stale and there is no provider, the observer waits for the next post.
                        if (entry == null || (maxCachedLifeSpanMs >=0 && entry.getCreateTime() < now - maxCachedLifeSpanMs)) {
                            if (provider != null) {
                                // The provider runs on an io thread because of subscribeOn. Its
                                // value is stamped with now, taken before the call.
                                Object data = provider.get();
                                addCacheEntry(key, new CacheEntry(data, now));

                                if(!emitter.isDisposed()) {
                                    emitter.onNext((T)data);
                                }

                            } else {
                                subscribeTo(key, maxCachedLifeSpanMs, new Observer<T>() {
                                    @Override
                                    public void onSubscribe(Disposable disposable) {
                                        emitter.setDisposable(disposable);
                                    }

                                    @Override
                                    public void onNext(T value) {
                                        emitter.onNext(value);
                                    }

                                    @Override
                                    public void onError(Throwable throwable) {
                                        emitter.onError(throwable);
                                    }

                                    @Override
                                    public void onComplete() {
                                        emitter.onComplete();
                                    }
                                }, true);
                            }
                        } else {
                            Object data = entry.getValue();
                            if(!emitter.isDisposed()) {
                                emitter.onNext((T)data);
                            }
                        }

                    } catch (Exception e) {

                        // Exceptions from the provider reach the observer as onError.
                        if(!emitter.isDisposed()) {
                            emitter.onError(e);
                        }
                    }
                }
            })
            .observeOn(mObserveOnMainThread ? AndroidSchedulers.mainThread(): Schedulers.io())
            .subscribeOn(Schedulers.io())
            .subscribe(observer);


        } else {

            subscribeTo(key, maxCachedLifeSpanMs, observer, true);

        }
    }

}
