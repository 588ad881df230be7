// Does the host's part, which cannot be had here: see README.md. It starts the host stand-in on a data folder
// and runs one command through the bundle's services.
package com.lorrorex.aem.connector.example;

import com.lorrorex.aem.connector.core.ConnectorHost;
import com.lorrorex.aem.connector.core.dto.TargetPathEntry;
import com.lorrorex.aem.connector.core.exceptions.ApiClientException;
import com.lorrorex.aem.connector.core.models.TranslationContentItem;
import com.lorrorex.aem.connector.core.models.TranslationRequest;
import com.lorrorex.aem.connector.core.services.TargetPathService;
import com.lorrorex.aem.connector.core.services.TranslationDownloader;
import com.lorrorex.aem.connector.core.services.TranslationStatusService;
import com.lorrorex.aem.connector.core.services.serialization.WebXmlConversionService;
import com.lorrorex.aem.connector.core.services.serialization.XmlContentSerializer;
import com.lorrorex.client.translationstatus.model.LanguageProgress;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ValueMap;

/**
 * Command-line tool that runs one of three commands against the resource at args[2], resolved
 * through the host's resource resolver.
 */
public final class ConnectorExample {

    private static final String USAGE = "usage: export <data> <path> <type> [previewHtmlFile]\n"
        + "       download <data> <itemPath>\n"
        + "       progress <data> <requestPath> <projectId> <fileId>";

    private ConnectorExample() {
    }

    /**
     * Exit status is 0 on success, 1 for a failed lookup or any exception, and 2 for bad usage. An
     * exception prints only its message, with no stack trace.
     */
    public static void main(String[] args) {
        int status = 0;
        try {
            status = run(args);
        } catch (Exception e) {
            System.err.println("error: " + e.getMessage());
            status = 1;
        }
        System.exit(status);
    }

    private static int run(String[] args) throws Exception {
        // Checks argument counts per command: every command needs three, export needs four (the
        // type) and progress needs five (project and file ids). Since && binds tighter than ||,
        // each extra count applies only to its own command. For example, "progress data /req 7"
        // has four arguments and gets the usage text.
        if (args.length < 3 || !List.of("export", "download", "progress").contains(args[0])
            || "export".equals(args[0]) && args.length < 4 || "progress".equals(args[0]) && args.length < 5) {
            System.err.println(USAGE);
            return 2;
        }
        // Try-with-resources closes the host after the command, whether it returns or throws.
        try (ConnectorHost host = new ConnectorHost(Path.of(args[1]))) {
            Resource resource = host.resourceResolver().getResource(args[2]);
            if (resource == null) {
                System.err.println("error: no resource at " + args[2]);
                return 1;
            }
            // The default branch is progress, because the check above admits only the three
            // commands. Non-numeric ids make parseLong throw, which main turns into status 1.
            switch (args[0]) {
                case "export":
                    return export(host, resource, args);
                case "download":
                    return download(host, resource);
                default:
                    return progress(host, resource, Long.parseLong(args[3]), Long.parseLong(args[4]));
            }
        }
    }

    /**
     * Takes the first serializer, in the order the host lists them, that supports the resource for
     * the given type. It prints that serializer's output converted to web XML. The optional fifth
     * argument names a file whose text is passed on as preview HTML, otherwise null.
     */
    private static int export(ConnectorHost host, Resource resource, String[] args) throws Exception {
        String previewHtml = args.length > 4 ? Files.readString(Path.of(args[4])) : null;
        for (XmlContentSerializer serializer : host.getServices(XmlContentSerializer.class, null)) {
            if (serializer.supports(resource, args[3])) {
                System.out.println(host.getService(WebXmlConversionService.class)
                    .toWebXml(serializer.serialize(resource, args[3]), previewHtml));
                return 0;
            }
        }
        System.err.println("error: no serializer supports type " + args[3] + " for " + resource.getPath());
        return 1;
    }

    /**
     * Expects the item resource two levels below its request, as in requestPath/items/itemId, so
     * that the grandparent adapts to the request. After the download it prints the target subtree
     * and the item's imported flag.
     */
    private static int download(ConnectorHost host, Resource itemResource) throws Exception {
        TranslationContentItem item = itemResource.adaptTo(TranslationContentItem.class);
        TranslationRequest request = itemResource.getParent().getParent().adaptTo(TranslationRequest.class);
        host.getService(TranslationDownloader.class).download(request, item);

        // The target as the download derives it: a stored path or the source's language copy, the asset
        // itself for metadata, and .docx for a translated PDF.
        String target = StringUtils.defaultIfBlank(item.getTargetPath(), null);
        // With no stored target, the target path service derives one for the item's language
        // alone, and the entry is read back by that language id.
        if (target == null) {
            TargetPathEntry entry = host.getService(TargetPathService.class).resolve(item.getSourcePath(),
                List.of(item.getTargetLanguageId()), host.resourceResolver()).getTargetPaths()
                .get(item.getTargetLanguageId());
            target = entry.getPath();
        }
        // For example, /content/dam/en/a.pdf/jcr:content/metadata becomes /content/dam/en/a.pdf,
        // and for an asset item then /content/dam/en/a.docx.
        target = StringUtils.removeEnd(target, "/jcr:content/metadata");
        // The match ignores case and the suffix is cut by length, so A.PDF becomes A.docx.
        if ("asset".equals(item.getType()) && StringUtils.endsWithIgnoreCase(target, ".pdf")) {
            target = target.substring(0, target.length() - ".pdf".length()) + ".docx";
        }
        // Refreshing the resolver makes changes committed through other resolvers during the
        // download visible to the reads below.
        host.resourceResolver().refresh();
        print(host.resourceResolver().getResource(target));
        // Reads the item again by path after the refresh, and prints false when the flag is
        // absent.
        System.out.println("imported: " + host.resourceResolver().getResource(itemResource.getPath())
            .getValueMap().get("imported", false));
        return 0;
    }

    /**
     * Prints one line per property as path/name = value, then recurses depth-first into the
     * children.
     */
    private static void print(Resource resource) throws Exception {
        for (Map.Entry<String, Object> property : resource.getValueMap().entrySet()) {
            // Skips bookkeeping properties such as jcr:created, jcr:lastModifiedBy, jcr:uuid and
            // jcr:mixinTypes, so only content properties are printed.
            if (property.getKey().matches("jcr:(created.*|lastModified.*|uuid|primaryType|mixinTypes)")) {
                continue;
            }
            Object value = property.getValue();
            // A binary property arrives as a stream; it is read whole, closed and printed as UTF-8
            // text.
            if (value instanceof InputStream) {
                try (InputStream data = (InputStream) value) {
                    value = new String(data.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            // An array prints its elements, as in [a, b], instead of an array reference.
            System.out.println(resource.getPath() + "/" + property.getKey() + " = "
                + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        }
        for (Resource child : resource.getChildren()) {
            print(child);
        }
    }

    /**
     * Prints one line per language, e.g. "de: translated 80%, approved 50%". On ApiClientException
     * it prints the error with its HTTP status, 0 when unknown, together with what was recorded on
     * the request.
     */
    private static int progress(ConnectorHost host, Resource request, long projectId, long fileId) {
        try {
            for (LanguageProgress row : host.getService(TranslationStatusService.class)
                .getFileLanguageProgress(projectId, fileId, request).getData()) {
                System.out.println(row.getLanguageId() + ": translated " + row.getTranslationProgress()
                    + "%, approved " + row.getApprovalProgress() + "%");
            }
            return 0;
        } catch (ApiClientException e) {
            // Looks the request up again by path to read errorOperation and errorMessage. Either
            // one prints as empty text when it is absent.
            ValueMap recorded = host.resourceResolver().getResource(request.getPath()).getValueMap();
            System.err.println("error: " + e.getMessage() + " (status " + e.getStatus() + ")");
            System.err.println("recorded on " + request.getPath() + ": " + recorded.get("errorOperation", "")
                + ": " + recorded.get("errorMessage", ""));
            return 1;
        }
    }
}
