/*
 * Service that inherits all behaviour from dService and adds nothing.
 */
package com.altavel.adsdk;

public class DownloadService extends dService {
}
