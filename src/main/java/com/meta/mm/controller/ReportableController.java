package com.meta.mm.controller;

/**
 * Controller that sends the configuration report to the cloud.
 */
public interface ReportableController extends BaseController {
}
