package com.dalveza.runtimeintelligence.api;

import com.dalveza.runtimeintelligence.RTIJavaAppConfiguration;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  ProductInfo provides product information needed to operate the RTIJavaJClient.
 *
 *  Used to both provide known product configuration and to allow accurate validation of a
 *  client-supplied product name during RTIJavaJClient configuration processing.
 *
 */

public class ProductInfo
{
    private static final Logger logger = LoggerFactory.getLogger(RTIJavaAppConfiguration.class);

    private Map<String, ProductInfo> productDictionary;

    private String productName;  //  Identifying name associated with key

    public Map<String, ProductInfo> getProductDictionary()
    {
        return productDictionary;
    }

    public String getProductName()
    {
        return productName;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getProductId()
    {
        return productId;
    }

    public String getProductURL()
    {
        return productURL;
    }

    public String getProductKey()
    {
        return productKey;
    }

    private String serviceName;
    private String displayName;
    private String productId;
    private String productURL;
    private String productKey;

    public ProductInfo()
    {
        productDictionary = productDictionaryGenerator();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (!(obj instanceof ProductInfo))
        {
            return false;
        }
        ProductInfo that = (ProductInfo) obj;
        if (!this.productName.equals(that.productName))
        {
            return false;
        }
        if (!this.serviceName.equals(that.serviceName))
        {
            return false;
        }

        if (!this.displayName.equals(that.displayName))
        {
            return false;
        }
        if (!this.productId.equals(that.productId))
        {
            return false;
        }
        if (!this.productURL.equals(that.productURL))
        {
            return false;
        }
        if (!this.productKey.equals(that.productKey))
        {
            return false;
        }

        return true;
    }


    /* configure with known product name */
    public ProductInfo(String productName)
    {
        this();

        // Choose product parameters by matching input product name string with data in generated product dictionary

        if (validProductName(productName))
        {
            this.productName = productName;
        }
        else
        {
            logger.error(String.format("Unrecognized product name: %s, used CelartemSample instead.", productName));
            this.productName = CelartemSample;
        }

        this.productId = productDictionary.get(this.productName).productId;
        this.serviceName = productDictionary.get(this.productName).serviceName;
        this.displayName = productDictionary.get(this.productName).displayName;
        this.productKey = productDictionary.get(this.productName).productKey;
        this.productURL = productDictionary.get(this.productName).productURL;
    }

    public ProductInfo(String pName, String sName, String dName, String pId, String pURL, int[] key)
    {
        this.productName = pName;
        this.productId = pId;
        this.productURL = pURL;
        this.productKey = buildProductKey(key);
        this.serviceName = sName;
        this.displayName = dName;
    }

    //  Builds the product key as a hex string from an array of four integers
    private String buildProductKey(int[] keyAsIntArray)
    {
        StringBuilder sbProductKey = new StringBuilder("");

        for(int i = 0; i <= 3; ++i)
        {
            String hexString = String.format("%08x", keyAsIntArray[i]);
            sbProductKey.append(hexString);
        }

        return sbProductKey.toString();
    }

    ////  Key per product
    private static final int DalvezaUTSKey[]       = {0x00000000, 0x00000000, 0x00000000, 0x00000000};
    private static final int DalvezaUTSTestKey[]   = {0x00000000, 0x00000000, 0x00000000, 0x00000000};
    private static final int LTGeoExpressKey[]      = {0x00000000, 0x00000000, 0x00000000, 0x00000000};
    private static final int PortfolioKey[]         = {0x00000000, 0x00000000, 0x00000000, 0x00000000};
    private static final int PortfolioTestKey[]     = {0x00000000, 0x00000000, 0x00000000, 0x00000000};
    private static final int SampleKey[]            = {0x00000000, 0x00000000, 0x00000000, 0x00000000};


    private static final String DalvezaUTS = "DalvezaUTS";
    private static final String DalvezaUTSTest = "DalvezaUTSTest";
    private static final String LTGeoExpress = "LTGeoExpress";
    private static final String Portfolio = "Portfolio";
    private static final String PortfolioTest = "PortfolioTest";
    public static final String CelartemSample = "CelartemSample";

    private static String productNames[] =
            {DalvezaUTS, DalvezaUTSTest, LTGeoExpress, Portfolio, PortfolioTest, CelartemSample};

    /**
     * Provides a means to validate a product  name during  input validation during client configuration processing
     * @param productName the product name to check
     * @return true if the String matches the product name in the dictionary
     */
    public static boolean validProductName(String productName)
    {
        for(String pName : productNames)
        {
            if(pName.equals(productName))
                return true;
        }

        return false;
    }

    /*
        Product information immutable configurations
     */
    private static final ProductInfo dalvezaUTS = new ProductInfo(DalvezaUTS, "UTSUsageInfo",
            "Universal Type Server Usage Info", "YOUR_PRODUCT_ID", "analytics1.example", DalvezaUTSKey);

    private static final ProductInfo dalvezaUTSTest = new ProductInfo(DalvezaUTSTest,"UTSTestUsageInfo",
            "Universal Type Server Test Usage Info", "YOUR_PRODUCT_ID", "YOUR_APP_ID.tbnet1.com", DalvezaUTSTestKey);

    private static final ProductInfo ltGeoExpress = new ProductInfo(LTGeoExpress,"GEUsageInfo",
            "GeoExpress Usage Info", "YOUR_PRODUCT_ID", "analytics2.example", LTGeoExpressKey);

    private static final ProductInfo portfolio = new ProductInfo(Portfolio,"PFUsageInfo",
            "Portfolio Usage Info", "YOUR_PRODUCT_ID", "analytics3.example", PortfolioKey);

    private static final ProductInfo portfolioTest = new ProductInfo(PortfolioTest,"PFTUsageInfo",
            "Portfolio Test Usage Info", "YOUR_PRODUCT_ID", "YOUR_APP_ID.tbnet1.com",  PortfolioTestKey);

    private static final ProductInfo celartemSample = new ProductInfo(CelartemSample,"CSUsageInfo",
            "Celartem Sample Usage Info", "YOUR_PRODUCT_ID", "YOUR_APP_ID.tbnet1.com", SampleKey);

    /**
     * Crucial for accessing product dictionary results by string matching.
     * @return unmodifiableMap of String to Product info
     */
    private Map<String, ProductInfo> productDictionaryGenerator() {
        return Collections.unmodifiableMap(new HashMap<String, ProductInfo>()
        {
            {
                put(dalvezaUTS.productName, dalvezaUTS);
                put(dalvezaUTSTest.productName, dalvezaUTSTest);
                put(ltGeoExpress.productName, ltGeoExpress);
                put(portfolio.productName, portfolio);
                put(portfolioTest.productName, portfolioTest);
                put(celartemSample.productName, celartemSample);
            }
        });
    }
}
