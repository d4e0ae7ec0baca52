/*
 * Plugs a DwServiceListener, bound to the given service, into CmtService through createListener.
 */
package com.talvario.drivewell.app;

import com.talvario.sdk.CmtService;
import com.talvario.sdk.CmtServiceListener;

public class DwService extends CmtService {
    @Override
    public CmtServiceListener createListener(CmtService cmtService) {
        return new DwServiceListener(cmtService);
    }
}
