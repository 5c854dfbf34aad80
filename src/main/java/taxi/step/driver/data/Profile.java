/*
 * Holds the driver's profile: name, plate, licence and extra phone numbers, plus either a single
 * car described by id fields and lookup objects or a list of cars. The list is filled with
 * setCars. cleanDeletedCars then drops cars flagged deleted, and the setCar methods attach brands,
 * colours, body types and documents to cars by matching ids. The getters for phones and cars
 * return copies, but setCars keeps the caller's list, so removals made here also change that list.
 */
package taxi.step.driver.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import taxi.step.driver.entity.Car;
import taxi.step.driver.entity.CarBodyType;
import taxi.step.driver.entity.CarBrand;
import taxi.step.driver.entity.CarColor;
import taxi.step.driver.entity.CarModel;
import taxi.step.driver.entity.Document;

public class Profile {
    private final static String LOG_TAG = "STDriver-Profile";

    private String licence;
    /**
     * Name and plate start as empty strings rather than null, while licence starts as null.
     */
    private String name = "";
    private String registrationPlate = "";

    private int carYear;
    private int carSeats;
    private CarModel carModel;

    private CarBodyType carBodyType;

    /**
     * The id fields and their matching object fields are set separately, and no setter here
     * derives one from the other.
     */
    private int carBrandId;
    private int carModelId;
    private int carBodyTypeId;
    private CarBrand carBrand;
    private CarColor carColor;

    private int carColorId;
    /**
     * Stays null until one of the setAddPhones overloads runs.
     */
    private List<String> addPhones;

    private List<Car> cars;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setRegistrationPlate(String registrationPlate) {
        this.registrationPlate = registrationPlate;
    }

    public String getRegistrationPlate() {
        return registrationPlate;
    }

    public void setCarYear(int year) {
        this.carYear = year;
    }

    public int getCarYear() {
        return this.carYear;
    }

    public void setCarSeats(int seats) {
        this.carSeats = seats;
    }

    public int getCarSeats() {
        return carSeats;
    }

    public void setCarModel(CarModel model) {
        this.carModel = model;
    }

    public CarModel getCarModel() {
        return this.carModel;
    }

    public void setCarBodyType(CarBodyType bodyType) {
        this.carBodyType = bodyType;
    }

    public CarBodyType getCarBodyType() {
        return this.carBodyType;
    }

    public void setCarBrandId(int carBrandId) {
        this.carBrandId = carBrandId;
    }

    public void setCarModelId(int carModelId) {
        this.carModelId = carModelId;
    }

    public void setCarBodyTypeId(int carBodyTypeId) {
        this.carBodyTypeId = carBodyTypeId;
    }

    public int getCarBodyTypeId() {
        return carBodyTypeId;
    }
    public CarBrand getCarBrand() {
        return carBrand;
    }

    public int getCarBrandId() {
        return carBrandId;
    }
    public int getCarModelId() {
        return carModelId;
    }

    public void setCarBrand(CarBrand carBrand) {
        this.carBrand = carBrand;
    }

    public void setCarColor(CarColor carColor) {
        this.carColor = carColor;
    }

    public CarColor getCarColor() {
        return carColor;
    }

    public void setCarColorId(int carColorId) {
        this.carColorId = carColorId;
    }

    public int getCarColorId() {
        return carColorId;
    }

    public void setLicence(String licence) {
        this.licence = licence;
    }

    public String getLicence() {
        return licence;
    }

    /**
     * A null array gives an empty list. A JSONException on one element is printed and that element
     * skipped, and the remaining elements are still read.
     */
    public void setAddPhones(JSONArray addPhones) {
        this.addPhones = new ArrayList<String>();
        if (addPhones != null) {
            for (int iPhone = 0; iPhone < addPhones.length(); iPhone++) {
                try {
                    this.addPhones.add(addPhones.getString(iPhone).substring(1)); // Храним номер без первого символа.
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns a copy, and needs one of the setAddPhones overloads to have run first.
     */
    public ArrayList<String> getAddPhones() {
        return new ArrayList<String>(this.addPhones);
    }
    /**
     * Copies the given list, so later changes to it do not reach the profile.
     */
    public void setAddPhones(List<String> addPhones) {
        this.addPhones = new ArrayList<String>(addPhones);
    }

    //  P R O P E R T I E S   F O R   M U L T I P L E   C A R S

    public ArrayList<Car> getCars() {
        // Returns a copy of the cars, or a new empty list when none have been set.
        if (this.cars!=null)
            return new ArrayList<Car>(this.cars);
        else
            return new ArrayList<Car>();
    }

    /**
     * Keeps only the cars whose transport service type id equals the argument, giving an empty
     * list when none match or no cars are set.
     */
    public ArrayList<Car> getCars(int iCarsTransportService) {

        if (this.cars!=null){
            ArrayList<Car> carsByTransportService = new ArrayList<Car>();
            for (Car c: this.cars){
                if (c.getCarTransportServiceTypeId()==iCarsTransportService)
                    carsByTransportService.add( c );
            }
            return carsByTransportService;
        } else
            return new ArrayList<Car>();
    }

    /**
     * Stores the given list itself, and cleanDeletedCars later removes from it, so the list must
     * support removal.
     */
    public void setCars(List<Car> cars){
        this.cars = cars;
    }
    /**
     * Each removal restarts the scan at index 0, and the loop ends once a pass reaches the last
     * index. Example: [A deleted, B, C deleted] removes A, rescans [B, C], reaches C as the last
     * car, removes it and stops with n = 2.
     */
    public void cleanDeletedCars(){
        int n=0;
        // Удаление машин, помеченных как Deleted:
        if (this.cars!=null&&this.cars.size()>0){
            boolean bEndReached = false;
            while (!bEndReached){
                for (int iCar=0; iCar<cars.size(); iCar++){
                    Car car = this.cars.get(iCar);
                    if (iCar==(cars.size()-1)) // Если дошли до последней машины:
                        bEndReached = true;    // ...выходим после проверки тек. машины.
                    if ( car.isDeleted() ){
                        this.cars.remove(iCar);
                        n++;
                        // Надо выйти из цикла for, т.к. this.cars мгновенно уменьшился, и
                        // выйдем за границы массива.
                        break;
                    }
                }
            }
        }
        Log.i(LOG_TAG, "cleanDeletedCars finished: number of deleted cars = " + n);
    }

    /**
     * Returns the first car with this id, or null when none matches or no cars are set.
     */
    public Car getCar(int idCar){
        if (cars==null)
            return null;
        for (int iCar=0; iCar<cars.size(); iCar++)
            if (idCar==cars.get(iCar).getCarId())
                return cars.get(iCar);
        return null;
    }

    /**
     * Attaches a brand only to cars of the given transport service type whose brand id matches,
     * and cars of other services keep theirs. setCars must have run first, since this.cars is
     * iterated without a null check.
     */
    public void setCarBrands(List<CarBrand> carBrands, int idTransportService) {
        for (CarBrand carBrand: carBrands){
            for (Car car: this.cars){
                boolean bCarBelongsTransportService =
                        car.getCarTransportServiceTypeId() == idTransportService;
                if (car.getCarBrandId()==carBrand.getId()&&bCarBelongsTransportService)
                    car.setCarBrand(carBrand);
            }
        }
    }
    /**
     * Unlike brands, colours are matched by colour id across all cars, whatever their transport
     * service.
     */
    public void setCarColors(List<CarColor> carColors) {
        for (CarColor carColor: carColors){
            for (Car car: this.cars)
                if (car.getCarColorId()==carColor.getId())
                    car.setCarColor(carColor);
        }
    }

    /**
     * Matches body types by id across all cars and logs each assignment made.
     */
    public void setCarBodyTypes(List<CarBodyType> carBodyTypes) {
        for (CarBodyType carBodyType: carBodyTypes){
            for (Car car: this.cars)
                if (car.getCarBodyTypeId()==carBodyType.getId()) {
                    Log.i(LOG_TAG, "setCarBodyTypes: calling setCarBodyType idCar = " + car.getCarId() + "; carBodyTypeId = " + car.getCarBodyTypeId());
                    car.setCarBodyType(carBodyType);
                }
        }
    }

    /**
     * Every car is handed the same documents list, with no filtering by car.
     */
    public void setCarDocuments( List<Document> documents) {
        for (Car car: this.cars){
            car.setDocuments(documents);
        }
    }
    /**
     * Returns the documents of the first car with this id, or a new empty list when no car
     * matches.
     */
    public List<Document> getCarDocuments(int idCar) {
        for (Car car: this.cars)
            if (car.getCarId()==idCar)
                return car.getDocuments();
        return new ArrayList<Document>();
    }

}
