/*
 * Builds and names the registrar for SVR scans. create wires a single BtScan5Callback, given the
 * SVR tag handler and the bootstrapper, into both a BtSvrScanner and the registrar, so scan
 * results, failures and backoff state all live in that one object.
 */
package com.talvario.sdk;

/**
 * Bluetooth SVR registrar.
 */
public class BtSvrRegistrar extends BtScanRegistrar {

    public static BtSvrRegistrar create(CoreEnv env, TagDependencies dependencies, BtScanBootstraper bootstrapper) {
        BtScan5Callback callback = new BtScan5Callback(BtScanType.SVR, dependencies.getSvrTagHandler(), env.getInternalConfiguration(), bootstrapper);
        BtScanner scanner = new BtSvrScanner(env, callback);
        return new BtSvrRegistrar(callback, scanner);
    }

    public BtSvrRegistrar(BtScan5Callback callback, BtScanner scanner) {
        super(callback, scanner);
    }

    @Override
    public BtScanType getScanType() {
        return BtScanType.SVR;
    }

    @Override
    public String getRegistrarName() {
        return "BtScan5SvrRegistrar";
    }
}
