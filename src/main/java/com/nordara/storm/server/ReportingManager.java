/*
 * Sends error alerts as SMS through the Vonage client to configured users. initialize reads the
 * reporting settings once. When reporting is not available, isEnabled stays false and
 * reportMessage does nothing. Each user has a level threshold and a last-report time, which decide
 * whether a message goes to that user and limit how often.
 */
package com.nordara.storm.server;

import com.vonage.client.HttpConfig;
import com.vonage.client.VonageClient;
import com.vonage.client.VonageClientException;
import com.vonage.client.VonageResponseParseException;
import com.vonage.client.sms.MessageStatus;
import com.vonage.client.sms.SmsSubmissionResponse;
import com.vonage.client.sms.messages.TextMessage;
import com.nordara.storm.Config;
import com.nordara.storm.configs.ReportingUserItem;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class
ReportingManager
{
    private static final int REPORTING_COOLDOWN_TIME = 10;

    private static boolean isEnabled = false;

    private static String serverName;
    private static String apiSecret;
    private static String apiKey;

    private static VonageClient client;
    
    private static ReportingUserItem[] userList;

    private static Logger logger;

    private static long lastReport = 0;

    public static void
    initialize()
    {
        logger = LogManager.getLogger(ReportingManager.class);

        if(Config.getReportingSettings().isAvailable())
        {
            serverName = Config.getIdentitySettings().getServerName();

            apiKey = Config.getReportingSettings().getAPIKey();
            apiSecret  = Config.getReportingSettings().getAPISecret();

            userList = Config.getReportingSettings().getReportingUserItem();
            
            VonageClient.Builder builder = VonageClient.builder().apiKey(apiKey).apiSecret(apiSecret);
            // An optional custom base URI for the SMS endpoint; without it the client keeps its
            // default.
            if(Config.getReportingSettings().getSMSEndpoint() != null)
            {
                builder.httpConfig(HttpConfig.builder().baseUri(Config.getReportingSettings().getSMSEndpoint()).build());
            }
            client = builder.build();

            isEnabled = true;

            logger.info("SMS Error Reporting is now active!");
        }
        else
        {
            logger.info("SMS Error Reporting is not active!");
        }
    }

    public static void
    reportMessage(Level errorLevel, String errorMessage)
    {
        if(isEnabled)
        {
            // Users are handled in configuration order, and each is gated and rate-limited
            // separately.
            for( int i = 0; i < userList.length; i++ )
            {
                // Log4j levels compare by intLevel, where lower means more severe. With a user
                // level of WARN (300), ERROR (200) is sent and INFO (400) is skipped.
                if(errorLevel.compareTo(userList[i].getReportLevel()) <= 0)
                {
                    long lastReportTime = userList[i].getLastReportTime();

                    // Per-user cooldown of strictly more than 60,000 ms. A user reported at time t
                    // can be reported again only after t + 60000.
                    if (System.currentTimeMillis() - lastReportTime > 60 * 1000)
                    {
                        // The sender label is "StormError", and the text reads "serverName -
                        // errorMessage".
                        TextMessage message = new TextMessage(
                            "StormError",
                            userList[i].getPhoneNumber(),
                            serverName + " - " + errorMessage
                        );

                        SmsSubmissionResponse response;
                        try
                        {
                            response = client.getSmsClient().submitMessage(message);
                        }
                        catch (VonageClientException | VonageResponseParseException e)
                        {
                            // A send that fails outright is not stamped, and the next user is still
                            // served.
                            logger.error("Message failed with error: " + e.getMessage());
                            continue;
                        }

                        // Any returned response, including one with a non-OK status, starts the
                        // user's cooldown.
                        userList[i].setLastReportTime(System.currentTimeMillis());

                        // Only the first message entry of the response is inspected.
                        if (response.getMessages().get(0).getStatus() == MessageStatus.OK)
                        {
                            logger.info("SMS Error Report send to: " + userList[i].getPhoneNumber());
                        }
                        else
                        {
                            logger.error("Message failed with error: " + response.getMessages().get(0).getErrorText());
                        }
                    }
                    else
                    {
                        logger.info("Too soon to report another: " + userList[i].getPhoneNumber() );
                    }
                }
            }
        }
    }
}
