/*
 * Car record that carries its dictionary references either as objects or as numeric IDs, plus its
 * additional services and documents. The two full constructors fill different subsets: one sets
 * objects and IDs but no service list, the other sets IDs and services and leaves the brand,
 * model, body type and colour objects null until their setters run. setDocuments keeps only
 * documents whose car ID equals this car's ID, so setCarId must run first when the ID changes.
 */
package taxi.step.driver.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Класс автомобиля
 */
public class Car {
    private int carId;
    private int carTransportServiceTypeId;
    private String licence;
    private String registrationPlate;
    private CarBrand carBrand;
    private CarModel carModel;
    private int carBrandId;
    private int carModelId;
    private CarBodyType carBodyType;
    private int carBodyTypeId;
    private CarColor carColor;
    private int carColorId;
    private int carYear;
    private int carSeats;
    private List<AdditionalService> additionalServices;
    private List<Document> documents;
    private boolean deleted;

    /**
     * Создание пустого объекта
     */
    public Car() {
        // -1 marks a car with no ID yet; setDocuments on such a car keeps only documents whose car
        // ID is also -1.
        carId = -1;
        // Both lists start empty here, so the getters never return null for a car built by this
        // constructor.
        additionalServices = new ArrayList<>();
        documents = new ArrayList<>();
        deleted = false;
    }

    /**
     * Создание объектов с указанием всех данных, кроме допуслуг (словари)
     */
    public Car(int carId, CarBrand carBrand, CarModel carModel, CarBodyType carBodyType, CarColor carColor, int carYear, int carSeats, String registrationPlate, String licence, int carBrandId, int carModelId, int carBodyTypeId, int carColorId, int carTransportServiceTypeId) {
        this.carId = carId;
        this.carBrand = carBrand;
        this.carModel = carModel;
        this.carBodyType = carBodyType;
        this.carColor = carColor;
        this.carYear = carYear;
        this.carSeats = carSeats;
        this.registrationPlate = registrationPlate;
        this.licence = licence;

        this.carBrandId = carBrandId;
        this.carModelId = carModelId;
        this.carBodyTypeId = carBodyTypeId;
        this.carColorId = carColorId;
        this.carTransportServiceTypeId = carTransportServiceTypeId;

        // additionalServices is not assigned here, so getAdditionalServices returns null for cars
        // built this way.
        documents = new ArrayList<>();
        deleted = false;
    }

    /**
     * Создание объектов с указанием всех данных (ID словарей)
     */
    public Car(int carId, int carBrandId, int carModelId, int carBodyTypeId, int carColorId, int carTransportServiceTypeId, int carYear, int carSeats, String registrationPlate, String licence, List<AdditionalService> additionalServices) {
        this.carId = carId;
        this.carYear = carYear;
        this.carSeats = carSeats;
        this.registrationPlate = registrationPlate;
        this.licence = licence;

        this.carBrandId = carBrandId;
        this.carModelId = carModelId;
        this.carBodyTypeId = carBodyTypeId;
        this.carColorId = carColorId;
        this.carTransportServiceTypeId = carTransportServiceTypeId;

        // The caller's list reference is stored as given, so later changes to that list show
        // through getAdditionalServices.
        this.additionalServices = additionalServices;

        documents = new ArrayList<>();
        deleted = false;
    }

    public void setCarId(int carId) {
        this.carId = carId;
    }

    public void setCarBrand(CarBrand carBrand) {
        this.carBrand = carBrand;
    }

    public void setCarModel(CarModel carModel) {
        this.carModel = carModel;
    }

    public void setCarColor(CarColor carColor) {
        this.carColor = carColor;
    }

    public void setCarBodyType(CarBodyType carBodyType) {
        this.carBodyType = carBodyType;
    }

    public int getCarId() {
        return carId;
    }

    public int getCarTransportServiceTypeId() {
        return carTransportServiceTypeId;
    }

    public String getLicence() {
        return licence;
    }

    public String getRegistrationPlate() {
        return registrationPlate;
    }

    public CarBrand getCarBrand() {
        return carBrand;
    }

    public CarModel getCarModel() {
        return carModel;
    }

    public int getCarBrandId() {
        return carBrandId;
    }

    public int getCarModelId() {
        return carModelId;
    }

    public CarBodyType getCarBodyType() {
        return carBodyType;
    }

    public int getCarBodyTypeId() {
        return carBodyTypeId;
    }

    public int getCarColorId() {
        return carColorId;
    }

    public CarColor getCarColor() {
        return carColor;
    }

    public int getCarYear() {
        return carYear;
    }

    public int getCarSeats() {
        return carSeats;
    }

    /**
     * Returns the stored list itself, not a copy; it may be null depending on which constructor
     * built the car.
     */
    public List<AdditionalService> getAdditionalServices() {
        return additionalServices;
    }

    public List<Document> getDocuments() {
        return documents;
    }

    /**
     * Filters the given list by the current carId; for example, with carId 7 a list of documents
     * for cars 7, 7 and 9 becomes the two for car 7. The argument must not be null and is not
     * modified.
     */
    public void setDocuments(List<Document> documents) {

        List<Document> documents1 = new ArrayList<>();
        for (Document document : documents) {
            if (carId == document.getIdCar()) {
                documents1.add(document);
            }
        }

        // Replaces the stored list with a new one, so lists obtained earlier from getDocuments no
        // longer reflect this car.
        this.documents = documents1;

    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isDeleted() {
        return deleted;
    }

}
