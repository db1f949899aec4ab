package com.dalveza.runtimeintelligence.api;

import com.dalveza.runtimeintelligence.RTIJavaAppConfiguration;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Product information looked up from a built-in dictionary of known products.
 */

public class ProductInfo {

	private static final Logger logger = LoggerFactory.getLogger(RTIJavaAppConfiguration.class);

	private Map<String, ProductInfo> productDictionary;

	/**
	* map containing all of the "known" ProductInfo products
	*/
	public Map<String, ProductInfo> getProductDictionary() { return productDictionary; }

	/**
	*
	* String productName identifies the product as one in the ProductDictionary
	*/
	private String productName;
	public String getProductName() { return productName; }

	/**
	*
	* String serviceName identifies the service name for log naming
	*/
	private String serviceName;
	public String getServiceName() { return serviceName; }

	/**
	*
	* String displayName is the human-readable name of the service
	*/
	private String displayName;
	public String getDisplayName() { return displayName; }

	/**
	*
	* String productID is the int32 string representation of the ProductInfo ID
	*/
	private String productId;
	public String getProductId() { return productId; }

	/**
	 *
	* String productURL contains unencrypted URL for sending data back to analytics server
	*/
	private String productURL;
	public String getProductURL() { return productURL; }

	/**
	*
	* String productKey is the hex string representation of the product key
	*/
	private String productKey;
	public String getProductKey() { return productKey; }


	/**
	* Constructor public method
	*
	*/
	public ProductInfo() {
		// Each instance built this way gets its own read-only map of the shared static entries.
		productDictionary = productDictionaryGenerator();
	}

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ProductInfo)) {
            return false;
        }
        ProductInfo that = (ProductInfo) obj;

        // Compares all six descriptive fields and ignores productDictionary.
        if (!productName.equals(that.productName)) {
            return false;
        }
        if (!serviceName.equals(that.serviceName)) {
            return false;
        }
        if (!displayName.equals(that.displayName)) {
            return false;
        }
        if (!productId.equals(that.productId)) {
            return false;
        }
        if (!productURL.equals(that.productURL)) {
            return false;
        }
        if (!productKey.equals(that.productKey)) {
            return false;
        }

        return true;
    }

	/**
	 * Constructor public method
	 *
	 * set fields based on constant ProductInfo attributes
	 */
	public ProductInfo(String productName) {
		this();
		// A null or unknown name falls back to CELARTEMSAMPLE after logging. The lookups below
		// then always find an entry, as long as productNames and the dictionary hold the same
		// names.
		if (validProductName(productName)) {
			this.productName = productName;
		} else {
			logger.error(String.format("Unrecognized product name: %s, used %s instead.",
					productName, ProductInfo.CELARTEMSAMPLE));
			this.productName = ProductInfo.CELARTEMSAMPLE;
		}

		// Copies the entry's fields rather than keeping the entry itself. The key string was
		// already formatted by buildProductKey when the entry was built.
		this.productId = productDictionary.get(this.productName).productId;
		this.serviceName = productDictionary.get(this.productName).serviceName;
		this.displayName = productDictionary.get(this.productName).displayName;
		this.productKey = productDictionary.get(this.productName).productKey;
		this.productURL = productDictionary.get(this.productName).productURL;
	}

	/**
	 * Constructor public method
	 *
	 * set fields based on simple parameter set
	 */
	public ProductInfo(String pName, String sName, String dName, String pId, String pURL, int[] key) {
		// Does not call this(), so the static dictionary entries never build a dictionary of their
		// own while the class is still initializing. Their productDictionary stays null.
		this.productName = pName;
		this.productId = pId;
		this.productURL = pURL;
		this.productKey = buildProductKey(key);
		this.serviceName = sName;
		this.displayName = dName;
	}

	/**
	 * Utility
	 *
	 * construct a String containing the hex values of the integers in the
	 * product's key
	 *
	 * @param keyAsIntArray
	 *            contains the integer representation of the product key
	 */
	private String buildProductKey(int[] keyAsIntArray) {
		StringBuilder sbProductKey = new StringBuilder();
		// Reads exactly four ints: a shorter array throws ArrayIndexOutOfBoundsException, and
		// extra entries are ignored. Each int becomes eight lowercase zero-padded hex digits. For
		// example, {1, 0xABCDEF, -1, 16} gives "00000001" + "00abcdef" + "ffffffff" + "00000010",
		// 32 characters in all.
		for (int i = 0; i <= 3; i++) {
			sbProductKey.append(String.format("%08x", keyAsIntArray[i]));
		}
		return sbProductKey.toString();
	}

	/**
	 * These arrays must stay declared above the static ProductInfo instances below. Static fields
	 * initialize in textual order, and a key read before its array is assigned would be null.
	 */
	private static final int[] DalvezaUTSKey = { 0x00000000, 0x00000000, 0x00000000, 0x00000000 };
	private static final int[] DalvezaUTSTestKey = { 0x00000000, 0x00000000, 0x00000000, 0x00000000 };
	private static final int[] LTGeoExpressKey = { 0x00000000, 0x00000000, 0x00000000, 0x00000000 };
	private static final int[] PortfolioKey = { 0x00000000, 0x00000000, 0x00000000, 0x00000000 };
	private static final int[] PortfolioTestKey = { 0x00000000, 0x00000000, 0x00000000, 0x00000000 };
	private static final int[] SampleKey = { 0x00000000, 0x00000000, 0x00000000, 0x00000000 };


	public static final String EXTENSISUTS = "DalvezaUTS";
	public static final String EXTENSISUTSTEST = "DalvezaUTSTest";
	public static final String LTGEOEXPRESS = "LTGeoExpress";
	public static final String PORTFOLIO = "Portfolio";
	public static final String PORTFOLIOTEST = "PortfolioTest";
	public static final String CELARTEMSAMPLE = "CelartemSample";

	/**
	 * Must list exactly the names the dictionary is keyed on, because the String constructor
	 * relies on every valid name having an entry.
	 */
	private static String [] productNames = {EXTENSISUTS, EXTENSISUTSTEST, LTGEOEXPRESS, PORTFOLIO, PORTFOLIOTEST, CELARTEMSAMPLE};

	public static boolean validProductName(String productName)
	{
		for (String pName : productNames) {
			if (pName.equals(productName)) { return true; }
		}
		return false;
	}

	private static final ProductInfo dalvezaUTS = new ProductInfo(
			EXTENSISUTS, "UTSUsageInfo", "Universal Type Server Usage Info",
			"0000000001", "analytics-uts.example",
			DalvezaUTSKey);

	private static final ProductInfo dalvezaUTSTest = new ProductInfo(
			EXTENSISUTSTEST, "UTSTestUsageInfo", "Universal Type Server Test Usage Info",
			"0000000002", "uts-test.analytics.example",
			DalvezaUTSTestKey);

	private static final ProductInfo ltGeoExpress = new ProductInfo(
			LTGEOEXPRESS, "GEUsageInfo", "GeoExpress Usage Info",
			"0000000003", "analytics-express-server.example",
			LTGeoExpressKey);

	private static final ProductInfo portfolio = new ProductInfo(
			PORTFOLIO, "PFUsageInfo", "Portfolio Usage Info",
			"0000000004", "analytics-portfolio.example",
			PortfolioKey);

	private static final ProductInfo portfolioTest = new ProductInfo(
			PORTFOLIOTEST, "PFTUsageInfo", "Portfolio Test Usage Info",
			"0000000005", "portfolio-test.analytics.example",
			PortfolioTestKey);

	private static final ProductInfo celartemSample = new ProductInfo(
			CELARTEMSAMPLE, "CSUsageInfo", "Celartem Sample Usage Info",
			"0000000006", "sample.analytics.example",
			SampleKey);

	/**
	 * Initialization final method
	 * map initialized from class map generator
	 */

	private Map<String, ProductInfo> productDictionaryGenerator() {
		// Keyed by each entry's productName, so a repeated name would replace the earlier entry.
		return Collections.unmodifiableMap(new HashMap<String, ProductInfo>() {{
			put(dalvezaUTS.productName, dalvezaUTS);
			put(dalvezaUTSTest.productName, dalvezaUTSTest);
			put(ltGeoExpress.productName, ltGeoExpress);
			put(portfolio.productName, portfolio);
			put(portfolioTest.productName, portfolioTest);
			put(celartemSample.productName, celartemSample);
		}});
	}
}
