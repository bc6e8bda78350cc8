// Stand-in for the outside framework com.hp.sw.bto.security, which is not to be had: only the members this library calls.
package com.hp.sw.bto.security.context.populator;

import com.hp.sw.bto.security.context.SecurityContextPopulator;

public interface SecurityContextPopulatorGetter {

	SecurityContextPopulator getSecurityContextPopulator();
}
