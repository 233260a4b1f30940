package lorratec.om.image.display;

import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import lorratec.om.image.ImageWindowParam;

/**
 * A layout saved without a registration algorithm holds "Default" for it, and loads again with the
 * algorithm unset.
 */
class AbstractDisplayLayoutTest {

	@Test
	void savedDefaultRegistrationAlgorithmLoads() throws Exception {
		ImageWindowParam param = new ImageWindowParam();

		// "Default" is what a layout holds when no registration algorithm was set. Loading it back
		// must leave the algorithm null rather than name an algorithm.
		AbstractDisplayLayout.setImageWindowParam(AbstractDisplayLayout.P_REGISTRATION_ALGORITHM, "Default", param);

		assertNull(param.getRegistrationAlgorithm());
	}
}
