package gov.va.ccrs.helpers;

/**
 * @Description This is main class
 * 
 */
public class CCRSReportsMain {

    /**
     * Entry point for the reports; the arguments passed in are not read.
     */
    public static void main(String[] args) {
    }
}
