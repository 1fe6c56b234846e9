/*
 * Scans one jar file into a Stats that holds at most one component. It flags the jar as inoculated
 * when it has a top-level "mergebase" entry. When the signature service finds signatures, it
 * records the jar under its container path with coordinates and hashes. Coordinates come from the
 * embedded pom when one is found, otherwise from the file name.
 */
package com.beldevan.process;

import com.beldevan.model.CustomerJar;
import com.beldevan.service.VersionService;
import com.beldevan.sig.SignatureService;
import com.beldevan.util.PomScan;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarFile;

public class MetaScanner implements  AbstractScanProcessor {


    @Override
    public Stats processFile(String containerPath, Path path, boolean embedded) throws IOException {
        Stats stats = new Stats();

        try (JarFile jarFile = new JarFile(path.toFile())) {
            // Only an entry named exactly "mergebase" counts, not a directory prefix or an entry
            // deeper in the jar.
            if (jarFile.getEntry("mergebase") != null) {
                stats.inoculated = true;
            }

            List<String> signatures = SignatureService.getSignatures(path); //NOIOSAFE

            // A jar with no signatures adds no component, so the returned Stats can carry only the
            // inoculated flag.
            if (!signatures.isEmpty()) {

                PomScan pom =  PomScan.scanPomFile(containerPath, jarFile);

                CustomerJar customerJar = new CustomerJar();
                customerJar.setFilePath(containerPath);
                if (!pom.isEmpty()) {
                    customerJar.setGroupId(pom.getGroupId());
                    customerJar.setArtifactId(pom.getArtifactId());
                    customerJar.setVersionString(pom.getVersionString());
                } else {
                    // Element 0 is used as the artifact and element 1 as the version. The group
                    // stays empty because a file name has no group.
                    String[] versionInfo = VersionService.getFileNameVersionInfo(path.getFileName().toString());
                    customerJar.setGroupId("");
                    customerJar.setArtifactId(versionInfo[0]);
                    customerJar.setVersionString(versionInfo[1]);
                }


                List<Long> hashes = SignatureService.getHashes(signatures);
                customerJar.getHashes().addAll(hashes);
                customerJar.setHash(SignatureService.getGlobalHash(signatures));
                // The map is keyed by the container path, such as "app.war!/WEB-INF/lib/a.jar", so
                // two jars at the same path keep only the later one.
                stats.compMap.put(customerJar.getFilePath(), customerJar);

            }
        }

        return stats;
    }
}
