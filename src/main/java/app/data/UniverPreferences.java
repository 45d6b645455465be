/*
 * Stores the student's profile and study progress in a private shared-preferences file: name
 * parts, student, year, semester, course info, per-semester credits and GPA, selected university
 * and a header position. Getters return null when unset, except the university ("1") and the
 * header position (-1). Setters write through one shared Editor and commit synchronously, so each
 * value is on disk when the setter returns.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class UniverPreferences {

	private SharedPreferences sPref;
	/**
	 * One Editor serves every setter; each setter ends in commit, so no edits stay pending between
	 * calls.
	 */
	private SharedPreferences.Editor ed;

	public UniverPreferences(Context applicationContext) {
		sPref = applicationContext.getApplicationContext().getSharedPreferences("kz.seltevan.univer.android.UNIVER", Context.MODE_PRIVATE);
		ed = sPref.edit();
		ed.apply();
	}


	//KEY_EDU_SEMESTER_YEAR_SEMESTER
	public List<String> getEduSemester(String year, String semester){
		List<String> s = new ArrayList<>();
		// Stored as "credits:gpa" and split at the first colon, so "12:34" gives "12" and "34".
		// The list is always course number, semesters count, credits and gpa, with nulls for
		// missing values.
		String creditsAndGpa = sPref.getString("kz.seltevan.univer.android.KEY_EDU_SEMESTER_"+year+"_"+semester, null);
		s.add(sPref.getString("kz.seltevan.univer.android.KEY_COURSE_NUMBER", null));
		s.add(sPref.getString("kz.seltevan.univer.android.KEY_SEMESTERS_COUNT", null));
		if(creditsAndGpa != null) {
			s.add(creditsAndGpa.substring(0,creditsAndGpa.indexOf(":")));
			s.add(creditsAndGpa.substring(creditsAndGpa.indexOf(":")+1));
		}
		else {
			s.add(null);
			s.add(null);
		}
		return s;
	}

	public String getSemester(){
		return sPref.getString("kz.seltevan.univer.android.KEY_SEMESTER", null);
	}

	public String getStudent(){
		return sPref.getString("kz.seltevan.univer.android.KEY_STUDENT", null);
	}

	public List<String> getFullName(){
		List<String> s = new ArrayList<>();
		s.add(sPref.getString("kz.seltevan.univer.android.KEY_LAST_NAME", null));
		s.add(sPref.getString("kz.seltevan.univer.android.KEY_FIRST_NAME", null));
		s.add(sPref.getString("kz.seltevan.univer.android.KEY_MIDDLE_NAME", null));
		return s;
	}

	public String getUniver(){
		// The default "1" matches the fallback university id used by
		// ResourceManager.getUniversities.
		return sPref.getString("pref_univer", "1");
	}

	public String getYear(){
		return sPref.getString("kz.seltevan.univer.android.KEY_YEAR", null);
	}

	/**
	 * Course number and count are always written. Credits and GPA are stored for the given year
	 * and semester only when both are non-null; otherwise an earlier pair for that semester is
	 * kept.
	 */
	public void saveCourseInfo(String number, String count, String credits, String gpa, String year, String semester){
		ed.putString("kz.seltevan.univer.android.KEY_COURSE_NUMBER", number);
		ed.putString("kz.seltevan.univer.android.KEY_SEMESTERS_COUNT", count);
		// The pair is stored as credits, a colon and gpa under a key built from year and semester,
		// which getEduSemester splits back at the first colon.
		if(credits != null && gpa != null)
			ed.putString("kz.seltevan.univer.android.KEY_EDU_SEMESTER_"+year+"_"+semester, credits + ":" + gpa);
		ed.commit();
	}

	public void setSemester(String semester){
		ed.putString("kz.seltevan.univer.android.KEY_SEMESTER", semester);
		ed.commit();
	}

	public void setStudent(String name){
		ed.putString("kz.seltevan.univer.android.KEY_STUDENT", name);
		ed.commit();
	}

	/**
	 * Expects at least three elements, in last, first, middle order, the same order getFullName
	 * returns.
	 */
	public void setFullName(List<String> l){
		ed.putString("kz.seltevan.univer.android.KEY_LAST_NAME", l.get(0));
		ed.putString("kz.seltevan.univer.android.KEY_FIRST_NAME", l.get(1));
		ed.putString("kz.seltevan.univer.android.KEY_MIDDLE_NAME", l.get(2));
		ed.commit();
	}

	public void setUniver(String univer){
		ed.putString("pref_univer", univer);
		ed.commit();
	}

	public void setYear(String year){
		ed.putString("kz.seltevan.univer.android.KEY_YEAR", year);
		ed.commit();
	}

	public void setHeaderPosition(int position){
		ed.putInt("kz.seltevan.univer.android.KEY_HEADER_POSITION", position);
		ed.commit();
	}

	public int getHeaderPosition(){
		return sPref.getInt("kz.seltevan.univer.android.KEY_HEADER_POSITION", -1);
	}
}
