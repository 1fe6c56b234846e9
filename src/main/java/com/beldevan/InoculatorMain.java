/*
 * Runs the command-line tool. It parses the options, sets the logger flags, picks a processor for
 * the chosen mode and runs it over the paths. It then prints a report or timing and turns the
 * result into an exit status. Inoculate and profile modes first scan the paths for component
 * metadata and post that component list to the server's profile endpoint. In inoculate mode the
 * returned application id and component map go to the inoculation processor. Debug mode prints
 * environment details and then runs scan, inoculate and revert passes one after another over the
 * same paths.
 */
package com.beldevan;

import com.beldevan.inoculator.InoculationProcessor;
import com.beldevan.model.AppComponent;
import com.beldevan.model.AppProfile;
import com.beldevan.process.AbstractScanProcessor;
import com.beldevan.process.DependencyTree;
import com.beldevan.process.MergeBaseExitException;
import com.beldevan.process.MetaScanner;
import com.beldevan.process.PathProcessor;
import com.beldevan.process.ProcessingOptions;
import com.beldevan.process.RevertProcessor;
import com.beldevan.process.ScanProcessor;
import com.beldevan.process.Stats;
import com.beldevan.report.StandardReport;
import com.beldevan.scan.CustomerRestClient;
import com.beldevan.util.Logger;

import java.io.IOException;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;

/**
 * Application main function.
 */
public class InoculatorMain {

  /**
   * Name of the system property whose value IncidentEngineService reads as the application when it
   * builds the properties injected into each jar.
   */
  public static final String MB_APPLICATION = "mb_application";
  /**
   * Embedded into the injected runner class as the value returned by its version() method.
   */
  public static final String TOOL_VERSION = "0.3.3";
  public static final String INO_PROPERTIES = "ino.properties";

  /**
   * @param args command line arguments
   * @throws IOException
   */
  public static void main(String[] args) throws IOException {
    try {
      ProcessingOptions options = new ProcessingOptions(args);
      Logger.quiet = options.isQuiet();  //lowest level control
      Logger.debug = options.isDebug();
      // With neither standard input nor any path to process there is nothing to scan, so the
      // process exits with status 100.
      if (!options.isUseStandardIn()) {
        if (options.getPaths().isEmpty()) {
          System.exit(100);
          return;
        }
      }
      Stats stats;
      // The three passes share one options object: runScan rewrites DEBUG to SCAN, so the mode
      // must be set to INOCULATE and then REVERT here. Only the revert pass's stats are kept for
      // the summary below.
      if (options.getMode() == ProcessingOptions.Mode.DEBUG) {
        Runtime rt = Runtime.getRuntime();
        System.out.println("Mergebase Debug Mode - v2019.06.18");
        System.out.println("java.home:    " + System.getProperty("java.home"));
        System.out.println("java.vendor:  " + System.getProperty("java.vendor"));
        System.out.println("java.version: " + System.getProperty("java.version"));
        System.out.println("os.name:      " + System.getProperty("os.name"));
        System.out.println("os.version:   " + System.getProperty("os.version"));
        System.out.println("user.home:    " + System.getProperty("user.home"));
        System.out.println("user.name:    " + System.getProperty("user.name"));
        System.out.println("Runtime.availableProcessors(): " + rt.availableProcessors());
        System.out.println("Runtime.freeMemory():          " + rt.freeMemory());
        System.out.println("Runtime.maxMemory():           " + rt.maxMemory());
        System.out.println("Runtime.totalMemory():         " + rt.totalMemory());
        System.out.println();
        options.setVerbose(true);
        runScan(options);
        options.setMode(ProcessingOptions.Mode.INOCULATE);
        runScan(options);
        options.setMode(ProcessingOptions.Mode.REVERT);
        stats = runScan(options);
      } else {
        stats = runScan(options);
      }
      // Elapsed time is measured from the options' timestamp rather than from the start of
      // runScan.
      long endTime = System.currentTimeMillis();
      if (!options.isQuiet()) {
        // A revert only reports the file count; other modes print the full report, and only when
        // reporting was requested and a vulnerability map exists.
        if (options.getMode() == ProcessingOptions.Mode.REVERT) {
          Logger.info("Files: " + stats.files);
        } else if (options.isReport() && stats.getVulnMap() != null) {
          StandardReport.displayReport(options, stats);
        }
        if (options.getMode() !=  ProcessingOptions.Mode.SCAN) {
          Logger.info("Processing time: " + (endTime - options.getTimestamp().getTime()) + " ms");
        }
      }
      // Any vulnerability makes the process exit with status 1 unless the exit-zero option is set;
      // otherwise main returns normally.
      if (stats.vulns > 0 && !options.isExitZero()) {
        System.exit(1);
      }
    } catch (MergeBaseExitException e) {
      // Option or processing errors end up here: the message, if any, is logged, usage is printed
      // and the exception's own exit code becomes the process status.
      if (e.getMessage() != null) {
        Logger.info(e.getMessage());
      }
      ProcessingOptions.displayUsage();
      System.exit(e.getExitCode());
    }
  }


  /**
   * Chooses the processor from the current mode and runs it over every path. Input from standard
   * in bypasses the processors and reads a Maven dependency tree instead. DEBUG is rewritten to
   * SCAN on the shared options, so later calls see the rewritten mode.
   */
  @NotNull
  static Stats runScan(ProcessingOptions options) throws IOException {
    boolean isDebug = false;
    if (options.getMode() == ProcessingOptions.Mode.DEBUG) {
      isDebug = true;
      options.setMode(ProcessingOptions.Mode.SCAN);
    }
    if (options.isUseStandardIn()) {
      return DependencyTree.scanMavenDependenciesHack(options);
    }
    AbstractScanProcessor processor;
    if (options.getMode() == ProcessingOptions.Mode.REVERT) {
      processor = new RevertProcessor();
    } else if (options.getMode() == ProcessingOptions.Mode.INOCULATE) {
      // The profile must come first: if any component is already inoculated, the profile stats are
      // returned and nothing is modified. Otherwise the profile's application id and component map
      // let each jar find its own component record by container path.
      Stats stats = createApplicationProfile(options);
      if (stats.inoculated) {
        return stats;
      }
      processor = new InoculationProcessor(stats.getApId(), stats.compMap, options);
    } else if (options.getMode() == ProcessingOptions.Mode.PROFILE) {
      return createApplicationProfile(options);
    } else {
      processor = new ScanProcessor(options, isDebug);
    }
    return new PathProcessor(options, processor).processPaths();
  }

  /**
   * Scans the paths with the metadata scanner and, unless inoculated components were found or test
   * mode is on, uploads them as an application profile. On an OK response the body is parsed as a
   * long and stored as the application id. Any other status is only logged. A body that is not a
   * number makes Long.parseLong throw.
   */
  private static Stats createApplicationProfile(ProcessingOptions options) {
    PathProcessor pathProcessor = new PathProcessor(options, new MetaScanner());
    Logger.info("Analyzing paths");
    Stats stats = pathProcessor.processPaths();
    if (stats.inoculated) {
      Logger.error("Path contains inoculated components. Revert before re-inoculating.");
    } else if (!options.isTest()) {
      Logger.info("Saving profile to " + options.getUrl());
      CustomerRestClient restClient = new CustomerRestClient();
      AppProfile appProfile = new AppProfile();
      appProfile.setAppComponents(stats.compMap.values()
              .stream()
              .map(AppComponent::new)
              .collect(Collectors.toList()));
      Response response = restClient.getResponse(options.getUrl(), "/api/m/profile", appProfile.toJson().toString(), options.getCustomerToken());
      if (response.getStatus() == Response.Status.OK.getStatusCode()) {
        String s = response.readEntity(String.class);
        long id = Long.parseLong(s);
        stats.setApId(id);
      } else {
        Logger.error("Received " + response.getStatus() + " code from intel server");
      }
    }
    return stats;
  }

}
