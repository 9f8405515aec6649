package com.altavel.adsdk;

public class gdService extends dService {
}
