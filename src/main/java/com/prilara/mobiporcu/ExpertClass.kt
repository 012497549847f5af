/*
 * Pairs an expert's agreement code with the expert's display name, both set by the constructor.
 */
package com.prilara.mobiporcu

class ExpertClass(var id: String, var name: String)
