/*
 * Builds and names the registrar for vehicle tag scans. create hands the tag controller to a
 * BtScan5Callback and shares that callback between a BtTagScanner and the registrar, so results,
 * failures and backoff state live in one object.
 */
package com.talvario.sdk;

/**
 * Bluetooth vehicle tag registrar.
 */
public class BtTagRegistrar extends BtScanRegistrar {

    public static BtTagRegistrar create(CoreEnv env, TagDependencies dependencies, BtScanBootstraper bootstrapper) {
        BtScan5Callback callback = new BtScan5Callback(BtScanType.TAG, dependencies.getTagController(), env.getInternalConfiguration(), bootstrapper);
        BtScanner scanner = new BtTagScanner(env, callback);
        return new BtTagRegistrar(callback, scanner);
    }

    public BtTagRegistrar(BtScan5Callback callback, BtScanner scanner) {
        super(callback, scanner);
    }

    @Override
    public BtScanType getScanType() {
        return BtScanType.TAG;
    }

    @Override
    public String getRegistrarName() {
        return "BtScan5TagRegistrar";
    }
}
