package com.renriza.ws.client;

import com.renriza.manager.schema.GenericError;
import com.renriza.manager.schema.SDLAssignmentRuleList;
import com.renriza.manager.schema.Status;
import com.renriza.manager.schema.TemplateAssignmentRule;
import com.renriza.manager.schema.TemplateAssignmentRuleBatchUpdateRequest;
import com.renriza.manager.schema.TemplateAssignmentRuleListResponse;
import com.renriza.ws.core.WSAuthenticationProvider;
import com.renriza.ws.core.WSTemplateProvider;
import com.renriza.ws.core.util.ExceptionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Client for template assignment rules: listing them, exporting them to an XML file, and batch
 * updating them from such a file.
 */
public class MetaDataRuleClient extends AbstractWSClient {
    /**
     * This constructor will prepare (as much as possible) the client for execution.
     *
     * @param templateProvider The template provider instance.
     * @param auth             The authentication provider instance.
     * @param uri              The URI provider instance.
     */
    public MetaDataRuleClient(
            final WSTemplateProvider templateProvider,
            final WSAuthenticationProvider auth,
            final String uri) {
        super(templateProvider, auth, uri);
    }

    /**
     * This method will retrieve the template assignment rules.
     *
     * @return The list of Meta-Data rules.
     * @throws FortifyWebServiceException In the event of an error.
     */
    public List<TemplateAssignmentRule> getTemplateAssignmentRules()
            throws FortifyWebServiceException {
        final JAXBElement request = this.getFactory().createTemplateAssignmentRuleListRequest(null);
        final TemplateAssignmentRuleListResponse response =
                (TemplateAssignmentRuleListResponse) this.sendRequest(request);

        // Copies the rules into a new list, so callers can change it without touching the
        // response.
        final List<TemplateAssignmentRule> rules = new ArrayList<TemplateAssignmentRule>();
        rules.addAll(response.getSDLAssignmentRuleList().getTemplateAssignmentRule());
        return rules;
    }

    /**
     * This method will download the template assignment rules to the specified file.
     *
     * @param fileLocation The file location.
     * @throws FortifyWebServiceException In the event of an error.
     * @throws IOException                In the event of an IO error.
     */
    public void downloadTemplateAssignmentRulesToFile(
            final String fileLocation)
            throws FortifyWebServiceException, IOException {
        final File file = new File(fileLocation);

        FileOutputStream fos = null;
        try {
            // Any existing file is replaced. The file is created before the request is sent, so a
            // failed request still leaves an empty file behind.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();

            fos = new FileOutputStream(file);

            final JAXBElement request = this.getFactory().createTemplateAssignmentRuleListRequest(null);
            final TemplateAssignmentRuleListResponse response =
                    (TemplateAssignmentRuleListResponse) this.sendRequest(request);

            StreamResult result = new StreamResult(fos);
            // Marshals the rule list element itself, which is the same form
            // batchUpdateTemplateAssignmentRules unmarshals.
            this.getTemplate().getMarshaller().marshal(response.getSDLAssignmentRuleList(), result);

            fos.close();
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * This method will update the template assignment rules defined on the specified file.
     *
     * @param fileLocation    The file with the meta-data rules.
     * @param forceReplaceAll Whether to force replace all rules.
     * @return The status.
     * @throws FortifyWebServiceException In the event of an error.
     * @throws IOException                In the event of an IO error.
     */
    public Status batchUpdateTemplateAssignmentRules(
            final String fileLocation,
            final boolean forceReplaceAll)
            throws FortifyWebServiceException, IOException {
        final File file = new File(fileLocation);
        // The file is opened before the try, so a missing file throws FileNotFoundException rather
        // than a web-service exception.
        final FileInputStream fis = new FileInputStream(file);

        final TemplateAssignmentRuleBatchUpdateRequest request =
                this.getFactory().createTemplateAssignmentRuleBatchUpdateRequest();

        try {
            // forceReplaceAll is passed straight to the server and is not interpreted here.
            request.setForceReplaceAll(forceReplaceAll);

            final SDLAssignmentRuleList ruleList =
                    (SDLAssignmentRuleList) this.getTemplate().getUnmarshaller()
                            .unmarshal(new StreamSource(fis));
            request.setSDLAssignmentRuleList(ruleList);
        } catch (Exception e) {
            // Any unmarshalling failure, including a root element that is not a rule list, becomes
            // a generic error with code -1.
            final Status status = new GenericError();
            status.setCode(-1l);
            status.setMsg(ExceptionUtil.getMessageFromThrowable(e));

            throw new FortifyWebServiceException(status);
        } finally {
            fis.close();
        }

        // The request is sent only after the input file has been closed.
        return this.sendRequest(request);
    }
}
