// Stand-in for China Mobile's reporting SDK (outside code, served by no registry): only what LogService calls.
package com.chinamobile.interfaces;

public interface IReport {
}
