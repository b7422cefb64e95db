/*
 * Holds a specialty's name and core flag; case counts and the display name come from the shared
 * CasesList instance and from Utils, using this object or its name.
 */
package com.norrerix.prognosis.logic.model;

import com.norrerix.prognosis.logic.CasesList;
import com.norrerix.prognosis.logic.Utils;

import java.io.Serializable;

public class Specialty implements Serializable{

	// data
	public String specialtyName;
	public boolean isCoreSpecialty;
	
	
	public Specialty(String name, boolean isCore) {
		specialtyName = name;
		isCoreSpecialty = isCore;
	}
	
	public int getTotalCasesCount(){
		return CasesList.getSharedInstance().getSpecialtyTotalCases(this);
	}
	
	public int getPlayedCasesCount(){
		return CasesList.getSharedInstance().getSpecialtyPlayedCases(this);
	}
	
	public String getDisplayName() {
		return Utils.getSpecialtyTranslatedName(specialtyName);
	}
}
